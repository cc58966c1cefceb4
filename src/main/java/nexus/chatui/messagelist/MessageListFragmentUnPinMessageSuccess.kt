/*
 * On a successful unpin it only dismisses the progress dialog and never reads the response.
 */
package nexus.chatui.messagelist

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.ChannelUpdate

internal class MessageListFragmentUnPinMessageSuccess(private val fragment: MessageListFragment) : Consumer<ChannelUpdate.Response> {
    override fun accept(it: ChannelUpdate.Response) {
        fragment.progressDialog.dismiss()
    }
}
