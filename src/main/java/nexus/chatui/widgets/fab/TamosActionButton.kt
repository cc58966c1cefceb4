/*
 * Draws a filled circle button. Its background is rebuilt from the two colours whenever either one
 * changes, and its measured size comes only from buttonSize.
 */
package nexus.chatui.widgets.fab

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.ImageButton
import nexus.appui.Theme

/**
 * Round floating action button, normal (56 dp) or mini (40 dp), with an optional label that
 * TamosActionMenu shows beside it.
 */
class TamosActionButton(context: Context) : ImageButton(context) {

    var buttonSize = SIZE_NORMAL
        set(value) {
            // A change of size asks for a new layout, because onMeasure reads sizePx.
            field = value
            requestLayout()
        }

    /**
     * The button never draws this itself. TamosActionMenu reads it once when the button is added,
     * so later changes do not reach the menu.
     */
    var labelText: String? = null

    var colorNormal = DEFAULT_COLOR
        set(value) {
            field = value
            updateBackground()
        }

    var colorPressed = DEFAULT_COLOR
        set(value) {
            field = value
            updateBackground()
        }

    init {
        scaleType = ScaleType.CENTER
        elevation = Theme.dp(4f).toFloat()
        updateBackground()
    }

    private fun updateBackground() {
        val states = StateListDrawable()
        // The pressed state is added first because a state list uses the first entry that matches,
        // and the empty set matches every state.
        states.addState(intArrayOf(android.R.attr.state_pressed), circle(colorPressed))
        states.addState(intArrayOf(), circle(colorNormal))
        background = states
    }

    private fun circle(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    /**
     * Measured in px of the chosen size.
     */
    val sizePx: Int
        get() = Theme.dp(if (buttonSize == SIZE_MINI) 40f else 56f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are ignored, so the button is always sizePx square.
        setMeasuredDimension(sizePx, sizePx)
    }

    companion object {
        const val SIZE_NORMAL = 0
        const val SIZE_MINI = 1
        private const val DEFAULT_COLOR = -0x25bcca
    }
}
