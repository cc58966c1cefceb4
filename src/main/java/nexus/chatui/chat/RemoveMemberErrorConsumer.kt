/*
 * Handles a failed member removal for ChatDetailsFragment by closing the progress dialog and
 * showing an error dialog titled with the error string.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.chat.methods.ChatErrors
import nexus.chatui.R
import nexus.core.methods.EndpointError

internal class RemoveMemberErrorConsumer(private val fragment: ChatDetailsFragment) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        fragment.progressDialog.dismiss()
        // The generic delete-user message is the default. Only an EndpointError with the
        // no-permission-to-remove-recipients code selects the permission message.
        var error = R.string.error_chat_delete_user
        if (it is EndpointError && it.id == ChatErrors.chatChannelNoPermissionToRemoveRecipients.code) {
            error = R.string.have_permission_to_remove_recipients
        }
        ViewUtils.showErrorDialog(
            fragment.requireActivity(),
            fragment.getString(R.string.error),
            fragment.getString(error),
            false
        )
    }
}
