/*
 * Wires the inflated back, clear and search views to a Callback. It also keeps two flags the host
 * reads back: expanded and faded out. expand and collapse change only the flag and the field's
 * focus. The fade methods set fadedOut as soon as the fade starts, not when it ends.
 */
package nexus.call.ui.dialpad.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import nexus.call.R

/**
 * The dial pad activity's search box: back and clear buttons around the search field, which can
 * fade out while the dial pad is up.
 */
class SearchEditTextLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface Callback {
        fun onBackButtonClicked()

        fun onSearchViewClicked()
    }

    private var preImeKeyListener: OnKeyListener? = null
    private var callback: Callback? = null
    private var searchView: EditText? = null
    private var expanded = false
    private var fadedOut = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        searchView = findViewById(R.id.search_view)
        searchView?.setOnClickListener { callback?.onSearchViewClicked() }
        findViewById<View>(R.id.search_back_button)?.setOnClickListener { callback?.onBackButtonClicked() }
        // Clearing only empties the field; no callback is called.
        findViewById<View>(R.id.search_close_button)?.setOnClickListener { searchView?.setText("") }
    }

    fun setPreImeKeyListener(listener: OnKeyListener?) {
        preImeKeyListener = listener
    }

    fun setCallback(listener: Callback?) {
        callback = listener
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        // Lets the listener see keys, such as Back, before the keyboard handles them; a true
        // result consumes the event.
        if (preImeKeyListener?.onKey(this, event.keyCode, event) == true) return true
        return super.dispatchKeyEventPreIme(event)
    }

    fun fadeOut(callback: AnimUtils.AnimationCallback? = null) {
        AnimUtils.fadeOut(this, ANIMATION_DURATION, callback)
        // Set at once, while the fade is still running, so isFadedOut is already true during the
        // animation.
        fadedOut = true
    }

    fun fadeIn() {
        AnimUtils.fadeIn(this, ANIMATION_DURATION, AnimUtils.NO_DELAY, null)
        fadedOut = false
    }

    fun setVisible(visible: Boolean) {
        // Alpha is set too, because fadeOut leaves it at 0 and a visibility change alone would
        // keep the view transparent.
        alpha = if (visible) 1f else 0f
        visibility = if (visible) VISIBLE else GONE
        fadedOut = !visible
    }

    fun expand(animate: Boolean, requestFocus: Boolean) {
        expanded = true
        if (requestFocus) searchView?.requestFocus()
    }

    fun collapse(animate: Boolean) {
        expanded = false
        searchView?.clearFocus()
    }

    fun isExpanded(): Boolean = expanded

    fun isFadedOut(): Boolean = fadedOut

    private companion object {
        /**
         * In milliseconds, and used for both fades.
         */
        const val ANIMATION_DURATION = 200
    }
}
