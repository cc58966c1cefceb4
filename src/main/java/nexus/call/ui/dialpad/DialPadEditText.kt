/*
 * Dial-pad text field that never opens the soft keyboard and refits its text size to the view
 * width. The keyboard is suppressed at init and hidden again on each focus change or touch. Every
 * text change or size change runs resizeText, which starts again from originalTextSize and shrinks
 * only when the text is too wide.
 */
package nexus.call.ui.dialpad

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputType
import android.util.TypedValue
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import kotlin.math.max
import nexus.appui.Theme

open class DialPadEditText(
    val ctx: Context,
    var originalTextSize: Int = Theme.dp(32f),
    var minTextSize: Int = Theme.dp(24f),
) : EditText(ctx) {

    init {
        inputType = inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Focus alone does not open the keyboard; onFocusChanged and onTouchEvent also hide it if
        // it is already active.
        showSoftInputOnFocus = false
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive(this)) {
            imm.hideSoftInputFromWindow(applicationWindowToken, 0)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // super runs first so cursor placement and selection still happen before the keyboard is
        // hidden.
        val ret = super.onTouchEvent(event)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive(this)) {
            imm.hideSoftInputFromWindow(applicationWindowToken, 0)
        }
        return ret
    }

    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        resizeText(this, originalTextSize, minTextSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resizeText(this, originalTextSize, minTextSize)
    }

    // Shrinks the text so it fits the view width, but not below minTextSize
    private fun resizeText(textView: TextView, originalTextSize: Int, minTextSize: Int) {
        val paint: Paint = textView.paint
        val viewWidth = textView.width
        // Width is 0 before layout; onSizeChanged calls this again once a real width exists.
        if (viewWidth == 0) return
        // Resets to the full size before measuring, so that earlier shrinking does not compound
        // over repeated calls.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize.toFloat())
        val targetWidth = viewWidth.toFloat()
        val text = textView.text.toString()
        val textWidth = paint.measureText(text)
        // Empty text measures 0, so the ratio is infinite and the size stays at the original.
        // Example: width 300px and text 400px give a ratio of 0.75, so 96px becomes 72px, unless
        // minTextSize is larger.
        val ratio = targetWidth / textWidth
        if (ratio <= 1.0f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, max(minTextSize.toFloat(),originalTextSize * ratio))
        }
    }
}
