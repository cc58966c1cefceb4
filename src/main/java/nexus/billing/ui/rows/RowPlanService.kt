/*
 * Builds an elevated, rounded card row for one billing service and fills it from a Service plus an
 * optional DescriptionObject. The constructor stacks a title row (icon, name, price), a divider
 * and a description. showData only rewrites the texts and icon of the views held in the fields, so
 * one row can be refilled with other data.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.loadImage
import nexus.core.util.formattedAmount

class RowPlanService(val ctx: Context) : CardView(ctx) {

    val icon: ImageView
    val nameTv: TextView
    val priceTv: TextView
    val descTv: TextView

    init {
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        cardElevation = Theme.dp(3f).toFloat()
        radius = Theme.dp(15f).toFloat()

        val contentLyt = LinearLayout(ctx)
        addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.gravity = Gravity.CENTER_VERTICAL
        contentLyt.weightSum = 1f
        contentLyt.setPadding(Theme.dp(10f), Theme.dp(5f), Theme.dp(10f), Theme.dp(5f))

        val titleLyt = LinearLayout(ctx)
        contentLyt.addView(titleLyt, ViewUtils.linearMatchWrap())
        titleLyt.gravity = Gravity.CENTER_VERTICAL
        titleLyt.orientation = LinearLayout.HORIZONTAL

        icon = ImageView(ctx)
        icon.setColorFilter(Theme.getColor("key_rowTextBlack"))
        titleLyt.addView(icon, ViewUtils.linearParams(30, 30))

        nameTv = TextView(ctx)
        nameTv.setPadding(Theme.dp(5f), 0, 0, 0)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // The name stays on one line and scrolls as a marquee, up to 5 times. Android only runs a
        // marquee on a selected or focused view, which is why isSelected is set.
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.MARQUEE
        nameTv.marqueeRepeatLimit = 5
        nameTv.isSelected = true
        // Zero width with weight 1 gives the name whatever space the icon and the wrap-content
        // price leave. A long name then scrolls instead of pushing the price off the row.
        titleLyt.addView(nameTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        priceTv = TextView(ctx)
        priceTv.setPadding(Theme.dp(5f), 0, 0, 0)
        priceTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        priceTv.typeface = Theme.font_2
        priceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        priceTv.isSingleLine = true
        titleLyt.addView(priceTv, ViewUtils.linearWrapWrap())

        val line = View(context)
        line.setBackgroundColor(Theme.getColor("key_dividerGrey"))
        contentLyt.addView(line, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0f))

        descTv = TextView(ctx)
        descTv.setTextColor(Theme.getColor("key_greyColor"))
        descTv.typeface = Theme.font_2
        descTv.setPadding(Theme.dp(5f), Theme.dp(5f), 0, Theme.dp(5f))
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        contentLyt.addView(descTv, ViewUtils.linearMatchWrap())
    }


    fun showData(
        service: Service,
        serviceDesc: DescriptionObject?
    ) {
        // Without a description the name falls back to the generic service string. The description
        // text is then null, which leaves descTv empty.
        nameTv.text = serviceDesc?.title
            ?: ctx.getString(R.string.service)
        descTv.text = serviceDesc?.shortText
        // The price is the amount formatted in the service's currency, a slash, then the short
        // month string. A null recurringAmount gives an empty text, so a refilled row shows no
        // stale price.
        priceTv.text =
            service.recurringAmount?.let { price -> "${price.formattedAmount(service.currency)}/${context.getString(R.string.month_little)}" }
                ?: ""

        // A description icon is loaded with ic_plan_number passed as the second argument to
        // loadImage. Otherwise the fixed ic_plan_service drawable is set.
        if (serviceDesc?.icon != null)
            serviceDesc.icon?.loadImage(icon, R.drawable.ic_plan_number)
        else icon.setImageResource(R.drawable.ic_plan_service)
    }
}
