/*
 * Handles a failed message delete by clearing the fragment's delete-for-all flag and dismissing
 * its progress dialog, then stores a newly shown error dialog in the fragment.
 */
package nexus.chatui.messagelist

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.chat.methods.ChatErrors
import nexus.chatui.R
import nexus.core.methods.EndpointError

internal class DeleteErrorConsumer(private val fragment: MessageListFragment)
    : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        fragment.deleteForAll = false
        fragment.progressDialog.dismiss()
        // Only an endpoint error whose id equals the chat no-permission-to-delete code gets the
        // permission message, and every other throwable gets the generic request error text.
        val messageRes =
            if ((t is EndpointError) &&
                (t.id
                        == ChatErrors.chatChannelNoPermissionToDeleteMessage.code)
            ) {
                R.string.you_do_not_have_permission_to_delete_this_message
            } else {
                R.string.request_error_repeat
            }
        fragment.dialog = ViewUtils.showErrorDialog(
            fragment.requireActivity(),
            null, fragment.getString(messageRes), false
        )
    }
}
