/*
 * Stacks a grey title above a bold value, both spanning the full width and drawn at the given
 * textSize. The title and info strings are written into the labels only at construction, so later
 * assignments to info do not reach infoTv. contentGravity aligns both lines together.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils

class FeeView(val ctx: Context, val title : String, var info : String, val textSize : Float = 16f) : LinearLayout(ctx){
    val titleTv: TextView
    val infoTv: TextView

    init {
        orientation = VERTICAL
        setPadding(0,Theme.dp(3f),0,Theme.dp(3f))
        titleTv = TextView(ctx).also {
            addView(it, ViewUtils.linearMatchWrap())
            it.setTextColor(Theme.getColor("key_greyColor"))
            it.textSize = textSize
            it.setTypeface(Theme.font_2)
            it.text = title
        }
        infoTv = TextView(ctx).also {
            addView(it, ViewUtils.linearMatchWrap())
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.textSize = textSize
            it.setTypeface(Theme.font_2,Typeface.BOLD)
            it.text = info
        }
    }
    fun contentGravity(gravity : Int){
        infoTv.gravity = gravity
        titleTv.gravity = gravity
    }

}
