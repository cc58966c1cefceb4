/*
 * Forwards each edit of the search field as a string to an Rx emitter and shows the most-used
 * section only while the field is empty.
 */
package nexus.chatui.contact

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import io.reactivex.rxjava3.core.ObservableEmitter

class SearchTextWatcher(private val subscriber: ObservableEmitter<String>, private val activity: SelectContactActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every keystroke is emitted; nothing here throttles.
        subscriber.onNext(s.toString())
        activity.mostUsedLyt.visibility = if (s.length == 0) View.VISIBLE else View.GONE
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
