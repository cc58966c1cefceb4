/*
 * Stacks a round icon button over a label in a vertical LinearLayout, centred horizontally. The
 * setters fill in the colour, icon and name after construction. Only the icon view takes clicks.
 */
package nexus.chatui.widgets

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils

/**
 * Attach-menu button: a round coloured icon with its name below.
 */
class PickerFloatingButton(context: Context) : LinearLayout(context) {
    private val button = ImageView(context)
    private val nameTv = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        button.scaleType = ImageView.ScaleType.CENTER
        // Tints only the icon image white. The circle is the background, so the colour from
        // setColor is not filtered.
        button.setColorFilter(Color.WHITE)
        addView(button, ViewUtils.linearParams(56, 56).also { it.gravity = Gravity.CENTER_HORIZONTAL })
        nameTv.gravity = Gravity.CENTER
        nameTv.typeface = Theme.font_2
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        nameTv.setTextColor(Theme.getColor("key_textContentColor"))
        nameTv.setPadding(0, Theme.dp(6f), 0, Theme.dp(10f))
        addView(nameTv, ViewUtils.linearWrapWrap().also { it.gravity = Gravity.CENTER_HORIZONTAL })
    }

    fun setColor(color: Int) {
        // Replaces the whole background with a circle of this colour.
        button.background = ViewUtils.getCircle(color)
    }

    fun setName(resId: Int) {
        nameTv.setText(resId)
    }

    fun setImage(resId: Int) {
        button.setImageResource(resId)
    }

    /**
     * The label never receives this listener, and null removes it from the icon.
     */
    fun setBtnClickListener(listener: View.OnClickListener?) {
        button.setOnClickListener(listener)
    }
}
