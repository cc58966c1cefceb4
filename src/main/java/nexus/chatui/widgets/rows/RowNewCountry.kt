/*
 * A clickable country row: a flag rendered as emoji text, the country name, the dialling code, and
 * a trailing arrow image. The constructor lays these out horizontally with 10dp padding.
 * setCountry copies name, code and flag from a Country into the three text views. The name is the
 * only flexible child, so the code and arrow stay at the right edge.
 */
package nexus.chatui.widgets.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.widgets.chat.ChatTextView

/**
 * The row containing country Flag, full name and phone number code .
 */

class RowNewCountry(ctx: Context): LinearLayout(ctx)
{
    private val flagTv: ChatTextView
    var nameTv: TextView
    var codeTv: TextView
    var arr: ImageView

    init
    {
        layoutParams = LinearLayout.LayoutParams(-1, -2)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ViewUtils.selectableResId(context))
        isClickable = true
        isFocusable = true
        val p = dp(10F)
        setPadding(p, p, p, p)

        flagTv = ChatTextView(ctx)
        flagTv.setEmojiSize(dp(30F))
        // This placeholder emoji text is shown until setCountry replaces it with country.flag.
        flagTv.text = "\uD83C\uDDF9\uD83C\uDDEF"
        addView(flagTv, ViewUtils.linearParams(25, 25))

        nameTv = TextView(getContext())
        // Width 0 with weight 1 gives the name all leftover width. A long name ellipsizes rather
        // than pushing the code and arrow off-screen.
        addView(nameTv, LinearLayout.LayoutParams(0, -2, 1F))
        nameTv.setTextColor(Theme.getColor("key_primaryColor"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F)
        nameTv.setPadding(dp(10f), 0, dp(10f), 0)
        nameTv.gravity = Gravity.START
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.typeface = Theme.font_2

        codeTv = TextView(getContext())
        codeTv.setPadding(0, 0, dp(5f), 0)
        // The same colour constant is used as the arrow's tint further down, so the code and arrow
        // match.
        codeTv.setTextColor(-0xff0100)
        codeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        codeTv.gravity = Gravity.END
        codeTv.typeface = Theme.font_2

        addView(codeTv, ViewUtils.linearWrapWrap())

        arr = ImageView(ctx)
        addView(arr, ViewUtils.linearParams(15, 15))
        arr.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
        arr.setColorFilter(-0xff0100)
    }

    /**
     * Each call overwrites all three text views, so nothing from a previously set country remains.
     */
    fun setCountry(country: Country)
    {
        nameTv.text = country.name
        codeTv.text = country.numberCode
        flagTv.text = country.flag
    }
}
