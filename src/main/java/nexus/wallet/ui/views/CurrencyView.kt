/*
 * Builds a clickable, full-width row that shows a currency. A bold name sits on the left and takes
 * all spare width through its layout weight, and the country is shown in grey on the right at
 * wrapped width. The selectable background gives taps visual feedback. showData fills both labels
 * from a Currency and can be called again to rebind the row.
 */
package nexus.wallet.ui.views

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.util.Currency
import nexus.wallet.utils.Utils

class CurrencyView(val ctx: Context) : LinearLayout(ctx){
    val nameTv : TextView
    val countryTv : TextView

    init {
        setPadding(Utils.dp(20f), Utils.dp(10f),Utils.dp(20f), Utils.dp(10f))
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        layoutParams = ViewUtils.linearMatchWrap()

        nameTv = TextView(ctx).also {
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.textSize = 18f
            it.setTypeface(Theme.font_2,Typeface.BOLD)
            addView(it, ViewUtils.linearParams(0, -2,1f))
        }

        countryTv = TextView(ctx).also {
            it.setTextColor(Theme.getColor("key_greyColor"))
            it.textSize = 16f
            it.setTypeface(Theme.font_2)
            addView(it, ViewUtils.linearWrapWrap())
        }
    }
    fun showData(currency : Currency){
        nameTv.text = currency.name
        countryTv.text = currency.country
    }
}
