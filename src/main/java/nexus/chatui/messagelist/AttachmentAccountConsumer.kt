/*
 * Routes the user once a contact attachment's account is resolved. It first closes the fragment's
 * progress dialog. It then opens either the own-account editor through the controller delegate or
 * a contact details screen.
 */
package nexus.chatui.messagelist

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.rxjava3.functions.Consumer

import nexus.appui.R
import nexus.chatui.ChatUiController
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

internal class AttachmentAccountConsumer(
    private val fragment: MessageListFragment,
    private val media: PublicMessage.MessageMedia,
) : Consumer<AccountObject> {

    override fun accept(account: AccountObject) {
        fragment.progressDialog.dismiss()

        // The branch is picked by comparing with the fragment's own account id. Only the contact
        // details screen receives the attachment's phone number, which may be null.
        if (account.accountId == fragment.myAccountId)
            ChatUiController.delegate?.editMyAccount(
                fragment.requireActivity() as AppCompatActivity,
                R.id.fragment_details
            )
        else
            fragment.pushFragment(
                ContactDetailsFragment.getInstance(
                    null,
                    account.accountId,
                    media.contact?.phoneNumber,
                    null
                )
            )
    }
}
