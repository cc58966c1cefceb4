/*
 * On success, closes ChatDetailsFragment's progress dialog and calls its sendResult.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer

internal class OnCreateViewSuccessConsumer(private val fragment: ChatDetailsFragment) : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        // The Boolean value is ignored.
        fragment.progressDialog.dismiss()
        fragment.sendResult()
    }
}
