/*
 * Builds a rounded, elevated card that shows one public plan: a top info row, a warning row for
 * required verification, a divider, and then one option row per service. Call showData to fill the
 * card. It passes the plan to the top row, shows or hides the warning row, and adds service rows
 * to optionsLyt. Clicks go to the inner contentLyt, so the ripple is drawn over the card's
 * contents.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.setPadding

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.service.Service
import nexus.billing.models.PlanInfo

class RowPublicPlan(var ctx: Context): CardView(ctx) {
    private val contentLyt: LinearLayout
    val planInfo: RowPlanTopInfo
    val identLyt: LinearLayout
    val optionsLyt: LinearLayout

    init {
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        cardElevation = Theme.dp(5f).toFloat()
        radius = Theme.dp(15f).toFloat()

        contentLyt = LinearLayout(ctx)
        addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.gravity = Gravity.CENTER_VERTICAL
        // The inner layout, not the card, is clickable and focusable with the selectable
        // background, and setOnClickListener below forwards listeners here, so touch feedback
        // covers the whole content area.
        contentLyt.setBackgroundResource(ViewUtils.selectableResId(ctx))
        contentLyt.isClickable = true
        contentLyt.setPadding(Theme.dp(10f))
        contentLyt.isFocusable = true

        planInfo = RowPlanTopInfo(ctx)
        contentLyt.addView(planInfo, ViewUtils.linearMatchWrap().also {
            it.bottomMargin = Theme.dp(10f)
        })



        identLyt = LinearLayout(ctx)
        identLyt.gravity = Gravity.CENTER_VERTICAL
        identLyt.orientation = LinearLayout.HORIZONTAL
        identLyt.setPadding(0, 0, 0, Theme.dp(5f))
        contentLyt.addView(identLyt, ViewUtils.linearMatchWrap())

        TextView(context).apply {
            // Width 0 with weight 1 lets the text fill whatever width the icon leaves; -2 is the
            // WRAP_CONTENT value.
            identLyt.addView(this, ViewUtils.linearParams(0, -2, 1f))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            text = context.getString(R.string.require_ident)
        }

        ImageView(context).apply {
            setImageResource(R.drawable.ic_error_outline)
            setColorFilter(0xffff0000.toInt())
            identLyt.addView(this, ViewUtils.linearParams(15, 15))
        }

        View(context).apply {
            setBackgroundColor(Theme.getColor("key_dividerGrey"))
            // -1 (MATCH_PARENT) by 1 gives a full-width, one-unit-high divider between the
            // verification row and the options.
            contentLyt.addView(this, ViewUtils.linearParams(-1, 1, 0f))
        }

        optionsLyt = LinearLayout(ctx).also {
            it.orientation = LinearLayout.VERTICAL
            it.setPadding(0, Theme.dp(10f), 0, 0)
            contentLyt.addView(it, ViewUtils.linearMatchWrap())
        }
    }

    private fun showServices(plan: PlanInfo) {
        // Services with optional activation are dropped, and the rest are ordered by type, highest
        // first, before one row is added for each.
        plan
            .services
            .filter {
                it.activation != Service.Activation.optional
            }
            .sortedByDescending {
                it.type
            }
            .forEach { service->
                var value = ""

                // A value label is built only for package services with a positive unit count,
                // where null units count as 0. For example, a voice package with 100 units gets
                // "100 " followed by the min string. Every other service keeps an empty value.
                if(service.type == Service.Types.`package` && (service.units ?: 0) > 0) {
                    when(service.category) {
                        Service.Category.voice -> "${service.units ?: 0} ${context.getString(R.string.min)}"
                        Service.Category.sms -> "${service.units ?: 0} ${context.getString(R.string.sms)}"
                        Service.Category.data -> "${service.units ?: 0} ${context.getString(R.string.mb)}"
                        else -> null
                    }?.let {
                        value = it
                    }
                }

                RowOption(context).apply {
                    optionsLyt.addView(this, ViewUtils.linearMatchWrap())
                    // Inside apply this calls the RowOption's own showData with the plan's
                    // description for this service id, not the card's showData.
                    showData(plan.serviceDesc(service.id))
                    valueTv.text = value
                }
            }
    }

    fun showData(plan: PlanInfo) {
        planInfo.showData(plan, true)
        // The warning row is shown only when the plan lists at least one required verification;
        // otherwise it is GONE and takes no space.
        identLyt.visibility = if(plan.verificationRequired.isNotEmpty()) View.VISIBLE else View.GONE
        showServices(plan)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        contentLyt.setOnClickListener(l)
    }
}
