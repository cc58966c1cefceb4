/*
 * Handles a successful link response for ChatDetailsFragment by hiding the link progress indicator
 * and showing copyGenBtn again.
 */
package nexus.chatui.chat

import android.view.View
import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.ChannelUpdate

internal class SetDataLinkSuccessConsumer(private val fragment: ChatDetailsFragment) : Consumer<ChannelUpdate.Response> {
    override fun accept(it: ChannelUpdate.Response) {
        // The response is not read here; this only swaps the controls back.
        fragment.linkProgress.visibility = View.GONE
        fragment.copyGenBtn.visibility = View.VISIBLE
    }
}
