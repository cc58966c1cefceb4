/*
 * Handles a failed unpin request by dismissing the progress dialog and showing an error dialog
 * whose message depends on the failure.
 */
package nexus.chatui.messagelist

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.chat.methods.ChatErrors
import nexus.chatui.R
import nexus.core.methods.EndpointError

internal class MessageListFragmentUnPinMessageError(private val fragment: MessageListFragment) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        fragment.progressDialog.dismiss()
        var errorRes = R.string.request_error_repeat
        // Only an EndpointError whose id matches the pinned-message permission code gets the
        // permission text; every other error keeps the generic retry text.
        if (it is EndpointError && it.id == ChatErrors.chatChannelNoPermissionToUpdatePinnedMessage.code) {
            errorRes = R.string.you_don_t_have_permission_to_unpin_message
        }
        // The new dialog replaces whatever reference fragment.dialog held before.
        fragment.dialog = ViewUtils.showErrorDialog(
            fragment.requireActivity(),
            null,
            fragment.getString(errorRes),
            false
        )
    }
}
