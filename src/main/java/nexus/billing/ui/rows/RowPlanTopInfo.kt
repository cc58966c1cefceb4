/*
 * Builds a horizontal header for a billing plan: a logo, a column with a bold name and a grey
 * description, and a column with a cost and its period. The PlanObject overload of showData reads
 * through getPlanDesc, and the PlanInfo overload reads the plan's own description. Both fall back
 * to ic_default_plan and the plan name when that data is missing. Only the PlanInfo overload, and
 * only with showCost set, writes the cost views; otherwise they keep their earlier text.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.billing.models.getPlanDesc
import nexus.billing.ui.loadImage
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

class RowPlanTopInfo(val ctx: Context) : LinearLayout(ctx) {

    val image: ImageView
    val nameTv: TextView
    val descTv: TextView
    val costTv: TextView
    val costTimeTv: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        image = ImageView(ctx)
        addView(image, ViewUtils.linearParams(65, 65))

        val namesLyt = LinearLayout(ctx)
        namesLyt.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        namesLyt.orientation = VERTICAL
        // Zero width and weight 1 let the names column fill the space between the logo and the
        // wrap-content cost column.
        addView(namesLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        nameTv = TextView(ctx)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.MARQUEE
        nameTv.marqueeRepeatLimit = 5
        nameTv.isSelected = true
        namesLyt.addView(nameTv, ViewUtils.linearMatchWrap())

        descTv = TextView(ctx)
        descTv.setTextColor(Theme.getColor("key_greyColor"))
        descTv.typeface = Theme.font_2
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        namesLyt.addView(descTv, ViewUtils.linearMatchWrap())

        val costsLyt = LinearLayout(ctx)
        costsLyt.orientation = VERTICAL
        addView(costsLyt, ViewUtils.linearWrapWrap())

        costTv = TextView(ctx)
        costTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        costTv.typeface = Theme.font_2
        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        costTv.isSingleLine = true
        costsLyt.addView(costTv, ViewUtils.linearWrapWrap())

        costTimeTv = TextView(ctx)
        costTimeTv.setTextColor(Theme.getColor("key_greyColor"))
        costTimeTv.typeface = Theme.font_2
        costTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        costTimeTv.isSingleLine = true
        costTimeTv.gravity = Gravity.END
        costTimeTv.ellipsize = TextUtils.TruncateAt.END
        // Full width within the cost column plus END gravity line the period up under the end of
        // the cost text.
        costsLyt.addView(costTimeTv, ViewUtils.linearMatchWrap())
    }

    fun showData(plan: PlanObject) {
        // When logo is null, the safe call yields null and the elvis sets ic_default_plan instead.
        // getPlanDesc is called again for each field below.
        getPlanDesc(plan)?.logo.let { logo ->
            logo?.loadImage(image) ?: image.setImageResource(R.drawable.ic_default_plan)
        }
        nameTv.text = getPlanDesc(plan)?.title
            ?: plan.planInfo.name
        descTv.text =
            getPlanDesc(plan)?.shortText
    }

    fun showData(planInfo: PlanInfo, showCost: Boolean = false) {
        // Same fallback as above, except that loadImage also receives ic_default_plan as its
        // second argument.
        planInfo.description?.logo.let { logo ->
            logo?.loadImage(image, R.drawable.ic_default_plan) ?: image.setImageResource(R.drawable.ic_default_plan)
        }
        nameTv.text = planInfo.description?.title
            ?: planInfo.name
        descTv.text = planInfo.description?.shortText

        if (showCost) {
            val price = planInfo.planPrice
            // The if-expression sets costTimeTv as a side effect and yields the text for costTv. A
            // price of 0 or below clears both views.
            costTv.text =
                if (price > 0) {
                    costTimeTv.text = context.getString(R.string.month_little)
                    // The currency is taken from the first service, falling back to USD when the
                    // list is empty or that currency is null. A price of 12 reads as the from
                    // string, a space, then 12 formatted in that currency.
                    val currency = planInfo.services.firstOrNull()?.currency ?: Currency.USD
                    "${context.getString(R.string.from)} ${price.formattedAmount(currency)}"
                } else {
                    costTimeTv.text = ""
                    ""
                }
        }
    }
}
