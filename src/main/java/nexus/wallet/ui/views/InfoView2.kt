/*
 * Builds the same half-and-half label-value row, with a single-line title and right-aligned info,
 * but wraps it in a vertical container so a divider line in the theme divider colour can sit
 * beneath it. The row itself is an inner horizontal LinearLayout that carries the vertical
 * padding, so the divider spans the full width outside that padding.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.wallet.utils.Utils

class InfoView2(val ctx: Context, val title: String, var info: String, textSize: Int = 16, var textColor: Int = Theme.getColor("key_greyColor"), var infoTextColor: Int = Theme.getColor("key_rowTextBlack")) : LinearLayout(ctx) {
    val titleTv: TextView
    val infoTv: TextView

    init {
        val line = LinearLayout(ctx)
        addView(line, ViewUtils.linearMatchWrap())
        line.orientation = HORIZONTAL
        line.setPadding(0, Utils.dp(4f), 0, Utils.dp(4f))

        orientation = VERTICAL
        titleTv = TextView(ctx).also {
            line.addView(it, ViewUtils.linearParams(0, -2, .5f))
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextColor(textColor)
            it.textSize = textSize.toFloat()
            it.setTypeface(Theme.font_2)
            it.text = title
        }
        infoTv = TextView(ctx).also {
            line.addView(it, ViewUtils.linearParams(0, -2, .5f))
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextColor(infoTextColor)
            it.textSize = textSize.toFloat()
            it.setTypeface(Theme.font_2)
            it.gravity = Gravity.END
            it.text = info
        }

        // Width -1 matches the parent and height 1 makes the divider one pixel tall; it is added
        // after the row, so it appears below it.
        addView(View(ctx).also { it.setBackgroundColor(Theme.getColor("key_dividerGrey")) }, ViewUtils.linearParams(-1, 1,0f))

    }
}
