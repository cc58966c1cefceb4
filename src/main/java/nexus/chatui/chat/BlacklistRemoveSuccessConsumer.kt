/*
 * Handles a successful blacklist-remove response for ChatDetailsFragment: it closes the progress
 * dialog and shows a removal toast.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils

internal class BlacklistRemoveSuccessConsumer(private val fragment: ChatDetailsFragment) : Consumer<ChannelUpdate.Response> {
    override fun accept(it: ChannelUpdate.Response) {
        // The response content is ignored; success alone triggers the toast.
        fragment.progressDialog.dismiss()
        ChatUiUtils.toast(
            fragment.requireContext(),
            R.string.user_removed_blacklist
        )
    }
}
