package nexus.billing.ui.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils
import nexus.billing.R

/**
 * Row with a country's flag, name and dialing code, and a trailing arrow.
 */
class RowPlanCountry(ctx: Context) : LinearLayout(ctx) {
    private val flagTv: TextView
    val nameTv: TextView
    val codeTv: TextView
    val arr: ImageView

    /**
     * The ISO code of the country shown; a code not in the country list shows itself as the name.
     */
    var country: String = ""
        set(value) {
            field = value
            val found = Country.getCountryByCode(context, value)
            flagTv.text = Country.getFlag(value)
            nameTv.text = found?.name ?: value
            codeTv.text = found?.numberCode?.let { "+$it" } ?: ""
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        val p = Theme.dp(10f)
        setPadding(p, p, p, p)

        flagTv = TextView(ctx)
        flagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        flagTv.gravity = Gravity.CENTER
        addView(flagTv, ViewUtils.linearWrapWrap())

        nameTv = TextView(ctx)
        addView(nameTv, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        nameTv.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.typeface = Theme.font_2

        codeTv = TextView(ctx)
        codeTv.setPadding(0, 0, Theme.dp(5f), 0)
        codeTv.setTextColor(Theme.getColor("key_greyColor"))
        codeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        codeTv.typeface = Theme.font_2
        addView(codeTv, ViewUtils.linearWrapWrap())

        arr = ImageView(ctx)
        addView(arr, ViewUtils.linearParams(25, 25))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
    }
}
