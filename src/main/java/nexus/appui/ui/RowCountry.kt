/*
 * Builds a clickable horizontal row showing a flag, a country name and its dialing code, followed
 * by a small arrow icon. All children are created once in the initializer, and setCountry only
 * swaps the three texts, so a row can be reused for any country. The name, code and arrow views
 * are public so a host list can restyle them on each bind.
 */
package nexus.appui.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils

class RowCountry(ctx: Context) : LinearLayout(ctx) {
    lateinit var nameTv: TextView
    lateinit var codeTv: TextView
    lateinit var arr: ImageView
    private lateinit var flagTv: TextView

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The selectable background, together with the clickable and focusable flags, gives the
        // whole row touch feedback and lets it take a click listener.
        setBackgroundResource(ViewUtils.selectableResId(context))
        isClickable = true
        isFocusable = true
        val pad = Theme.dp(10f)
        setPadding(pad, pad, pad, pad)
        flagTv = TextView(ctx).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // This is placeholder text only; setCountry overwrites it with the country's flag.
            text = "\uD83C\uDDF9\uD83C\uDDEF"
            setTextColor(Color.BLACK)
        }
        addView(flagTv, ViewUtils.linearParams(25, 25))

        nameTv = TextView(context).apply {
            // Zero width with weight 1 lets the name take all leftover width, which pushes codeTv
            // and the arrow to the right edge.
            layoutParams = LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        addView(nameTv)
        nameTv.setTextColor(Theme.getColor("key_primaryColor"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        nameTv.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        nameTv.gravity = Gravity.START
        // A single line with an end ellipsis keeps long names from wrapping, so rows keep the same
        // height.
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.typeface = Theme.font_2
        codeTv = TextView(context)
        codeTv.setPadding(0, 0, Theme.dp(5f), 0)
        codeTv.setTextColor(Color.GREEN)
        codeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        codeTv.gravity = Gravity.END
        codeTv.typeface = Theme.font_2
        addView(codeTv, ViewUtils.linearWrapWrap())

        arr = ImageView(ctx)
        addView(arr, ViewUtils.linearParams(15, 15))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Color.GREEN)
    }

    fun setCountry(country: Country) {
        nameTv.text = country.name
        codeTv.text = country.numberCode
        flagTv.text = country.flag
    }

}
