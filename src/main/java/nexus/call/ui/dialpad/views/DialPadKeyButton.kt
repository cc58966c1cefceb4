package nexus.call.ui.dialpad.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A dial pad key. Its pressed state goes to the listener, so a digit can be sent as soon as the key
 * is touched rather than when it is released.
 */
class DialPadKeyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface OnPressedListener {
        fun onPressed(view: View?, pressed: Boolean)
    }

    private var onPressedListener: OnPressedListener? = null

    fun setOnPressedListener(listener: OnPressedListener?) {
        onPressedListener = listener
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        onPressedListener?.onPressed(this, pressed)
    }
}
