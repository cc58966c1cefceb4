/*
 * Lays out one horizontal label-value row, with the title on the left and the info right-aligned,
 * each getting half the width through equal 0.5 weights. Both labels are single-line and end with
 * an ellipsis when too long, so long values are cut rather than wrapped. textSize is taken as an
 * Int in sp and converted to Float. The colour parameters default to the theme grey for the title
 * and the theme black for the value.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.wallet.utils.Utils

class InfoView(val ctx: Context, val title : String, var info : String, textSize : Int = 16, var textColor : Int = Theme.getColor("key_greyColor"), var infoTextColor : Int = Theme.getColor("key_rowTextBlack")) : LinearLayout(ctx){
    val titleTv: TextView
    val infoTv: TextView

    init {
        orientation = HORIZONTAL
        setPadding(0,Utils.dp(3f),0,Utils.dp(3f))
        titleTv = TextView(ctx).also {
            addView(it, ViewUtils.linearParams(0, -2, .5f))
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextColor(textColor)
            it.textSize = textSize.toFloat()
            it.setTypeface(Theme.font_2)
            it.text = title
        }
        infoTv = TextView(ctx).also {
            addView(it, ViewUtils.linearParams(0, -2, .5f))
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextColor(infoTextColor)
            it.textSize = textSize.toFloat()
            it.setTypeface(Theme.font_2)
            it.gravity = Gravity.END
            it.text = info
        }
    }

}
