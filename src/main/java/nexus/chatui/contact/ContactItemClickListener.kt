/*
 * Turns a tapped row into a result for SelectContactActivity. An AccountObject supplies its own
 * account id. A ContactObject supplies its first account's id and, on the all-contacts list, its
 * display name and first "phone" entity as extras. Multi-select changes only forward the current
 * selected id list to the activity.
 */
package nexus.chatui.contact

import android.content.Intent

import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.contact.models.ContactObject
import nexus.core.models.AccountObject

class ContactItemClickListener(
    private val listType: ContactListViewModel.ListType,
    private val activity: SelectContactActivity
    ): OnItemClickListener<Any> {
    override fun onItemClick(item: Any, position: Int, fullName: String?) {
        val result = Intent()
        var accountId: String? = null
        var contactObject: ContactObject? = null
        if (item is AccountObject)
            accountId = item.accountId
        else if(item is ContactObject) {
            // A contact with no accounts gives a null account id, which is still passed to
            // sendResult.
            accountId = item.accounts?.firstOrNull()?.accountId
            contactObject = item
        }
        var number:String? = null
        if (listType == ContactListViewModel.ListType.ALL_CONTACTS){
            number = contactObject?.entities?.firstOrNull{ it.eType == "phone" }?.value
            result.putExtra(SelectContactActivity.RESULT_EXTRA_FULL_NAME, contactObject?.displayName)
            result.putExtra(SelectContactActivity.RESULT_EXTRA_NUMBER, number)
        }
        activity.sendResult(result, accountId)
    }

    override fun onItemsSelected(selected: ArrayList<String>, newItem: Any, select: Boolean) {
        activity.setSelectedAccounts(selected)
    }
}
