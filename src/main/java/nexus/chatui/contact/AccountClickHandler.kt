/*
 * Handles a tap on an account row in the contact picker: in multi-select mode it toggles the
 * account in the activity's selected ids and in the row's check mark, otherwise it returns that
 * account as the activity's result. Accounts marked as existing ignore taps.
 */
package nexus.chatui.contact

import android.content.Intent
import android.view.View
import nexus.chatui.contact.SelectContactActivity.Action
import nexus.chatui.widgets.rows.RowPopularAccount
import nexus.core.models.AccountObject

internal class AccountClickHandler(
    private val exist: Boolean,
    private val currentAction: Action,
    private val activity: SelectContactActivity,
    private val account: AccountObject,
    private val accountView: RowPopularAccount
) : View.OnClickListener {
    override fun onClick(v: View) {
        // An existing account is neither toggled nor returned.
        if (exist)
            return
        if (currentAction == Action.SelectAccounts) {
            val item = activity.selectedAccountIds.firstOrNull { it == account.accountId }
            if (item == null) {
                activity.selectedAccountIds.add(account.accountId)
                accountView.check.setChecked(true, true)
            } else {
                activity.selectedAccountIds.remove(account.accountId)
                accountView.check.setChecked(false, true)
            }
            activity.setSelectedAccounts(activity.selectedAccountIds)
        } else {
            val resultIntent = Intent()
            activity.sendResult(resultIntent, account.accountId)
        }
    }
}
