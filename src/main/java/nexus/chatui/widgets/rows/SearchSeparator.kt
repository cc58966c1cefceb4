/*
 * Draws the grey header bar between search-result sections. It holds a bold label from a string
 * resource on the left and a clickable "show more" text on the right. The bar has no click
 * handling of its own, so callers attach a listener to moreTv and may change either text.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R

class SearchSeparator(val ctx: Context) : LinearLayout(ctx) {
    val titleTv: TextView
    val moreTv: TextView

    init {
        orientation = HORIZONTAL
        setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
        setBackgroundColor(Theme.getColor("key_dividerGrey"))
        layoutParams = ViewUtils.linearMatchWrap()

        val typeface = Theme.font_2

        titleTv = TextView(ctx)
        titleTv.text = ctx.getString(R.string.local_search)
        titleTv.setTextColor(Theme.getColor("key_greyHardColor"))
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,  14f)
        titleTv.setTypeface(typeface, Typeface.BOLD)
        titleTv.setPadding(0, Theme.dp(5f), 0, Theme.dp(5f))
        // Both children use width 0 and weight 1, so they split the bar's width evenly whatever
        // their text lengths.
        addView(titleTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        moreTv = TextView(ctx)
        // Only moreTv gets the selectable background and the clickable flag, so only the right
        // half shows press feedback.
        moreTv.setBackgroundResource(ViewUtils.selectableResId(ctx))
        moreTv.isClickable = true
        moreTv.text = ctx.getString(R.string.show_more)
        moreTv.setTextColor(Theme.getColor("key_greyHardColor"))
        moreTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,  14f)
        moreTv.setPadding(0, Theme.dp(4f), 0, Theme.dp(4f))
        moreTv.setTypeface(typeface, Typeface.NORMAL)
        // End gravity pushes the text to the right edge of its half-width cell, and vertical
        // centering lines it up with the label.
        moreTv.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        addView(moreTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }
}
