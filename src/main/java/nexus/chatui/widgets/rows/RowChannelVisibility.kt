/*
 * Builds a selectable option row with a bold radio button above an indented description, and makes
 * taps on the radio reach the same listener as taps on the row.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.Theme.font_2
import nexus.appui.Theme.getColor
import nexus.appui.utils.ViewUtils.linearMatchWrap
import nexus.appui.utils.ViewUtils.linearWrapWrap
import nexus.appui.utils.ViewUtils.selectableResId

class RowChannelVisibility(val ctx: Context) : LinearLayout(ctx) {
    val radio: RadioButton
    var infoTv: TextView

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        setPadding(Theme.dp(10f), Theme.dp(5f), Theme.dp(10f), Theme.dp(5f))
        setBackgroundResource(selectableResId(context))

        radio = RadioButton(context)
        addView(radio, linearWrapWrap())
        // Starts checked, and nothing here unchecks it, so callers set the checked state.
        radio.isChecked = true
        radio.setTypeface(font_2, Typeface.BOLD)
        radio.setTextColor(getColor("key_rowTextBlack"))

        infoTv = AppCompatTextView(context).also {
            addView(it, linearMatchWrap().apply {
                // Indents the description 33 dp from the row's left padding.
                setMargins(dp(33f), 0, 0, 0)
            })
            it.setTextColor(getColor("key_rowTextBlack"))
            it.textSize = 14f
            it.typeface = font_2
        }
    }

    /**
     * A RadioButton handles its own clicks, so taps on it would not reach the row. Giving it the
     * same listener makes both targets call l, and the radio's own checked handling still runs
     * first.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        radio.setOnClickListener(l)
    }
}
