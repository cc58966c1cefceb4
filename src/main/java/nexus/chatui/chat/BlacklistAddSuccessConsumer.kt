/*
 * Handles a successful blacklist-add response for ChatDetailsFragment: it closes the progress
 * dialog and shows a confirmation toast.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils

internal class BlacklistAddSuccessConsumer(private val fragment: ChatDetailsFragment) : Consumer<ChannelUpdate.Response> {
    override fun accept(it: ChannelUpdate.Response) {
        // The response body is not read; only its arrival matters.
        fragment.progressDialog.dismiss()
        ChatUiUtils.toast(
            fragment.requireContext(),
            R.string.user_to_blacklist
        )
    }
}
