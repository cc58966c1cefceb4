/*
 * On any error it only closes the fragment's progress dialog, leaving the screen unchanged.
 */
package nexus.chatui.messagelist

import io.reactivex.rxjava3.functions.Consumer

internal class AttachmentErrorConsumer(
    private val fragment: MessageListFragment,
) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        fragment.progressDialog.dismiss()
    }
}
