/*
 * Ends a mention lookup by first closing the progress dialog. A found account opens the
 * own-account editor when it is the user's, otherwise contact details. A null account shows a
 * user-not-found toast instead.
 */
package nexus.chatui.messagelist

import androidx.appcompat.app.AppCompatActivity

import nexus.chatui.ChatUiController
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.core.models.AccountObject

internal fun MessageListFragment.handleMentionAccount(account: AccountObject?) {
    progressDialog.dismiss()

    account?.let {
        if (it.accountId == myAccountId) {
            ChatUiController.delegate?.editMyAccount(
                requireActivity() as AppCompatActivity,
                nexus.appui.R.id.fragment_details
            )
        } else
            pushFragment(ContactDetailsFragment.getInstance(null, it.accountId, null, null))
    } ?: ChatUiUtils.toast(requireContext(), nexus.chatui.R.string.user_not_found)
}
