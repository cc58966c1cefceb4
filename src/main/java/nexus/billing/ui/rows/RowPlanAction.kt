package nexus.billing.ui.rows

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.profile.ProfilePlan

/**
 * Card for one action the plan still needs (identity, phone number, support or balance), with a
 * trailing arrow. Clicks are handled by the inner content layout.
 */
class RowPlanAction(ctx: Context) : CardView(ctx) {
    private val contentLyt: LinearLayout
    val icon: ImageView
    val nameTv: TextView
    val descTv: TextView

    init {
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        cardElevation = Theme.dp(5f).toFloat()
        radius = Theme.dp(15f).toFloat()

        contentLyt = LinearLayout(ctx)
        addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.orientation = LinearLayout.HORIZONTAL
        contentLyt.gravity = Gravity.CENTER_VERTICAL
        contentLyt.setBackgroundResource(ViewUtils.selectableResId(ctx))
        contentLyt.isClickable = true
        contentLyt.isFocusable = true
        val p = Theme.dp(10f)
        contentLyt.setPadding(p, p, p, p)

        icon = ImageView(ctx)
        icon.setColorFilter(0xffff0000.toInt())
        contentLyt.addView(icon, ViewUtils.linearParams(30, 30))

        val textsLyt = LinearLayout(ctx)
        textsLyt.orientation = LinearLayout.VERTICAL
        textsLyt.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        contentLyt.addView(textsLyt, ViewUtils.linearParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        nameTv = TextView(ctx)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        textsLyt.addView(nameTv, ViewUtils.linearMatchWrap())

        descTv = TextView(ctx)
        descTv.setTextColor(Theme.getColor("key_greyColor"))
        descTv.typeface = Theme.font_2
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        textsLyt.addView(descTv, ViewUtils.linearMatchWrap())

        val arr = ImageView(ctx)
        contentLyt.addView(arr, ViewUtils.linearParams(25, 25))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
    }

    /**
     * Shows the first kind the action carries, in the order identity, asset, support, balance.
     */
    fun showData(action: ProfilePlan.Action) {
        val (img, name, desc) = when {
            action.identity != null -> Triple(R.drawable.ic_plan_verification, R.string.verification, R.string.action_ident_desc)
            action.asset != null -> Triple(R.drawable.ic_plan_number, R.string.number_selection, R.string.action_asset_desc)
            action.support != null -> Triple(R.drawable.ic_support, R.string.talk_to_support, R.string.action_support_desc)
            else -> Triple(R.drawable.ic_balance, R.string.payment_required, R.string.action_balance_desc)
        }
        icon.setImageResource(img)
        nameTv.setText(name)
        descTv.setText(desc)
    }

    /**
     * Forwarded to contentLyt, which carries the ripple.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        contentLyt.setOnClickListener(l)
    }
}
