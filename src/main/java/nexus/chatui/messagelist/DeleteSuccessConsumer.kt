/*
 * On a successful delete, resets the fragment's delete-for-all flag and dismisses its progress
 * dialog, ignoring the response.
 */
package nexus.chatui.messagelist

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.message.MessageDelete

internal class DeleteSuccessConsumer(private val fragment: MessageListFragment)
    : Consumer<MessageDelete.Response> {

    override fun accept(t: MessageDelete.Response) {
        fragment.deleteForAll = false
        fragment.progressDialog.dismiss()
    }
}
