/*
 * Builds contact list items. Each contact gets one item per distinct active account reached
 * through its phone entities, or a single item with null ids when there is none.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.ContactObject
import nexus.core.models.AccountObject

internal fun getContactsListBlock(db: SQLiteDatabase, registered: Boolean): ArrayList<ContactController.ContactSection.ContactSectionItem> {
    val contactSections = ArrayList<ContactController.ContactSection.ContactSectionItem>()
    try {
        // When registered is true, only registered contacts are read; otherwise every contact is
        // read, in the order findAllSorted returns.
        val contactObjs = if (registered) {
            ContactObject.findAllRegistered(db)
        } else ContactObject.findAllSorted(db)
        contactObjs.forEach { contact ->
            val accounts = ArrayList<AccountObject>()
            // Only phone entities whose label is not NGN count, and each one contributes just its
            // first account not marked DELETED.
            contact.entities.filter {
                it.eLabel != "NGN" && it.eType == "phone"
            }.forEach { entity ->
                entity.accounts.firstOrNull { it.status != "DELETED" }?.let { account ->
                    if (accounts.none { it.accountId == account.accountId }) {
                        contactSections.add(ContactController.ContactSection.ContactSectionItem(contact, account.accountId, entity.id))
                        accounts.add(account)
                    }
                }
            }
            // A contact with no usable account still appears once, with null account and entity
            // ids.
            if (accounts.isEmpty()) {
                contactSections.add(ContactController.ContactSection.ContactSectionItem(contact, null, null))
            }
        }
    } catch (e: Exception) {
        // Any exception stops the loop, and the items built so far are returned.
        e.printStackTrace()
    }
    return contactSections
}
