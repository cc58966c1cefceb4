/*
 * Passes every text change in the chat input to an RxJava emitter and asks the chat view to
 * recheck its send button.
 */
package nexus.chatui.widgets.chat

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.rxjava3.core.ObservableEmitter

class ChatEnterTextWatcher(private val chatView: ChatEnterView, private val subscriber: ObservableEmitter<String>) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        chatView.checkSendButton(true)
        // Emits the whole current text, not only the changed span.
        subscriber.onNext(charSequence.toString())
    }

    override fun afterTextChanged(editable: Editable) {
    }
}
