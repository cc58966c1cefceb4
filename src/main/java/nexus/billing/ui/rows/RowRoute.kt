/*
 * Draws one horizontal row for a route: an optional flag on the left, the route name with its
 * dialing prefix, and a price on the right. The row starts with the flag hidden, and showData
 * fills the texts and sets what is visible.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.Theme
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.common.Route
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

class RowRoute(ctx: Context): LinearLayout(ctx) {
    var flagTv: TextView
    var nameTv: TextView
    var priceTv: TextView

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Theme.dp(10f), Theme.dp(5f), Theme.dp(10f), Theme.dp(5f))

        // Starts GONE so the row has no flag slot until showData asks for one.
        flagTv = TextView(ctx).apply {
            visibility = View.GONE

            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            gravity = Gravity.CENTER

            setTextColor(0xff000000.toInt())
            setPadding(0, 0, Theme.dp(10f), 0)

            this@RowRoute.addView(this, ViewUtils.linearWrapWrap())
        }

        nameTv = TextView(context).apply {
            // Zero width with weight 1 gives the name all the space left after the flag and price,
            // so a long name is cut with an ellipsis while the price keeps its full width.
            this@RowRoute.addView(this, LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f
            ))
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setPadding(0, 0, Theme.dp(5f), 0)
            gravity = Gravity.START
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            typeface = Theme.font_2
        }

        priceTv = TextView(context).apply {
            this@RowRoute.addView(this, ViewUtils.linearWrapWrap())

            setTextColor(resources.getColor(R.color.green))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.START
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            typeface = Theme.font_2
        }
    }

    fun showData(route: Route, showFlag: Boolean = false, country: Country? = null) {
        // With name "Germany" and prefix 49 this gives "Germany (+49)". With a null prefix the
        // text ends in a trailing space.
        nameTv.text = "${route.name} ${ if(route.prefix != null) "(+${route.prefix})" else "" }"

        priceTv.visibility = View.VISIBLE
        // A null amount hides the price and sets empty text. An amount of 0 shows the free string.
        // Any other amount is formatted in the route's currency, or in USD when that is null.
        priceTv.text = route.amount?.let {
            if(it == 0)
                context.getString(R.string.free)
            else
                it.formattedAmount(route.currency ?: Currency.USD)
        } ?: kotlin.run {
            priceTv.visibility = View.GONE
            ""
        }

        flagTv.visibility = if(showFlag) View.VISIBLE else View.GONE

        // The flag text changes only when a country is passed. With showFlag true and a null
        // country, the row keeps whatever flag text it had before.
        country?.let {
            flagTv.text = it.flag
        }
    }
}
