/*
 * Builds, in code, a list row for one profile plan: an optional all-caps heading above a rounded
 * card holding a logo, a column of name, description and date, a cost and a right arrow. The
 * constructor creates every child view once and keeps references to them, and showData then fills
 * them from a PlanObject. The description depends on the plan state: active plans show a renewal
 * date and an asset number or short text, while other states list their pending actions in red.
 * Clicks go to the card content rather than the outer row, so the heading does not react to taps.
 */
package nexus.billing.ui.rows

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.ViewUtils
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.models.PlanObject
import nexus.billing.models.getPlanDesc
import nexus.billing.ui.loadImage
import nexus.core.extentions.toDisplayNumber
import nexus.core.util.formattedAmount

@SuppressLint("ViewConstructor")
class RowProfilePlan(val ctx: Context) : LinearLayout(ctx) {

    /**
     * Starts hidden, and showData never touches it; it is public so a caller can set its text and
     * visibility.
     */
    val stateTv: TextView
    /**
     * Card body that carries the ripple background and receives the listener passed to
     * setOnClickListener.
     */
    private val contentLyt: LinearLayout

    val image: ImageView
    val nameTv: TextView
    val descTv: TextView
    val dateTv: TextView
    val costTv: TextView

    init {
        orientation = VERTICAL
        layoutParams = ViewUtils.linearMatchWrap()

        stateTv = TextView(context)
        addView(stateTv, ViewUtils.linearMatchWrap())
        stateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        stateTv.setTextColor(Theme.getColor("key_greyColor"))
        stateTv.visibility = GONE
        stateTv.isAllCaps = true
        stateTv.setPadding(Theme.dp(25f), Theme.dp(15f), 0, 0)

        val card = CardView(ctx)
        val lp = ViewUtils.linearMatchWrap()
        lp.setMargins(Theme.dp(20f), Theme.dp(3f), Theme.dp(20f), Theme.dp(10f))
        addView(card, lp)

        card.background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        card.cardElevation = Theme.dp(5f).toFloat()
        card.radius = Theme.dp(15f).toFloat()

        contentLyt = LinearLayout(ctx)
        card.addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.orientation = HORIZONTAL
        contentLyt.gravity = Gravity.CENTER_VERTICAL
        // The selectable background together with isClickable and isFocusable makes the card body,
        // not the outer row, the touch target that shows pressed feedback.
        contentLyt.setBackgroundResource(ViewUtils.selectableResId(ctx))
        contentLyt.isClickable = true
        contentLyt.isFocusable = true
        contentLyt.setPadding(
            dp(15f), dp(10f), dp(10f), dp(10f)
        )

        image = ImageView(ctx)
        contentLyt.addView(image, ViewUtils.linearParams(65, 65))

        val namesLyt = LinearLayout(ctx)
        namesLyt.setPadding(dp(10f), 0, dp(10f), 0)
        namesLyt.orientation = VERTICAL
        // Width 0 with weight 1 gives the text column whatever space the image, cost and arrow
        // leave, so long text is cut off instead of pushing them out.
        contentLyt.addView(namesLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        nameTv = TextView(ctx)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameTv.isSingleLine = true
        nameTv.ellipsize = TextUtils.TruncateAt.MARQUEE
        nameTv.marqueeRepeatLimit = 5
        // A marquee only scrolls while its view is selected, so this line starts the scrolling; it
        // stops after 5 repeats.
        nameTv.isSelected = true

        namesLyt.addView(nameTv, ViewUtils.linearMatchWrap())

        descTv = TextView(ctx)
        descTv.setTextColor(Theme.getColor("key_greyColor"))
        descTv.setTypeface(Theme.font_2)
        descTv.isSingleLine = true
        descTv.ellipsize = TextUtils.TruncateAt.END
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        namesLyt.addView(descTv, ViewUtils.linearMatchWrap())

        dateTv = TextView(ctx)
        dateTv.setTextColor(Theme.getColor("key_greyColor"))
        dateTv.setTypeface(Theme.font_2)
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        dateTv.isSingleLine = true
        // Becomes visible only in showData, for an active plan that has a next activation time.
        dateTv.visibility = GONE
        dateTv.ellipsize = TextUtils.TruncateAt.END
        namesLyt.addView(dateTv, ViewUtils.linearMatchWrap())

        costTv = TextView(ctx)
        contentLyt.addView(costTv, ViewUtils.linearWrapWrap())
        costTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        costTv.setTypeface(Theme.font_2, Typeface.BOLD)
        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        costTv.isSingleLine = true

        val arr = ImageView(ctx)
        contentLyt.addView(arr, ViewUtils.linearParams(25, 25))
        arr.setImageResource(R.drawable.ic_arrow_right)
        arr.setColorFilter(Theme.getColor("key_greyColor"))
    }

    /**
     * Forwards the listener to contentLyt, so taps on the heading or the card margins trigger
     * nothing.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        contentLyt.setOnClickListener(l)
    }

    fun showData(planObject: PlanObject) {
        // A null description or null logo falls back to the default plan drawable. Otherwise the
        // logo is loaded with that drawable as its fallback.
        val desc = getPlanDesc(planObject)
        desc?.logo?.also {
            loadImage(it, image, nexus.billing.R.drawable.ic_default_plan)
        }
        ?: kotlin.run {
            image.setImageResource(nexus.billing.R.drawable.ic_default_plan)
        }
        // The description title takes priority, then the plan info name.
        nameTv.text = getPlanDesc(planObject)?.title ?: planObject.planInfo.name

        var descText: String
        var dcolor = Theme.getColor("key_greyColor")


        when (planObject.plan.state) {
            ProfilePlan.State.active -> {
                // The value goes through toLong and Date reads it as epoch milliseconds; the
                // pattern uses the device's default locale for the month name.
                planObject.plan.nextActivationAt?.also { time ->
                    dateTv.text = context.getString(nexus.billing.R.string.renews) + " " + SimpleDateFormat("MMMM dd, yyyy").format(
                        Date(time.toLong())
                    )
                    dateTv.visibility = VISIBLE
                }

                // Number of the first service with an asset, otherwise the plan's short text
                descText = planObject.plan.services.firstOrNull { it.asset != null }?.asset?.number?.toDisplayNumber()
                    ?: run {
                        // The return@run only yields shortText out of the run block; if that is
                        // null too, the text falls back to the empty string.
                        return@run getPlanDesc(planObject)?.shortText
                    } ?: ""

            }
            else -> {
                // In any state other than active, descText collects one line per pending action
                // and is drawn in red.
                descText = ""
                dcolor = Color.RED

                // The ?: chain checks identity, then asset, support and balance, and handles only
                // the first non-null info in each action. A non-pending info still stops the
                // chain, because also returns its non-null receiver.
                for (action in planObject.plan.actions) {
                    action.identity?.info?.also {
                        if (it.state == ProfilePlan.Action.State.pending) {
                            // Only the first required entry is named. Locale(country, country) is
                            // built just to read displayCountry; for example, "DE" gives "Germany"
                            // in an English locale.
                            val text = it.required.firstOrNull()?.let { req ->
                                context.getString(nexus.billing.R.string.verification) + " " + Locale(
                                    req.country,
                                    req.country
                                ).displayCountry
                            } ?: context.getString(nexus.billing.R.string.verification)
                            descText += text ?: context.getString(nexus.billing.R.string.verification)
                            // Each pending line ends with a newline, and the last one is trimmed
                            // below.
                            descText += "\n"
                        }
                    } ?:

                    action.asset?.info?.also {
                        if (it.state == ProfilePlan.Action.State.pending) {
                            descText += context.getString(nexus.billing.R.string.select_did_number) + "\n"
                        }
                    } ?:

                    action.support?.info?.also {
                        if (it.state == ProfilePlan.Action.State.pending) {
                            descText += context.getString(nexus.billing.R.string.talk_to_support) + "\n"
                        }
                    } ?:

                    action.balance?.info?.also {
                        if (it.state == ProfilePlan.Action.State.pending) {
                            descText += context.getString(nexus.billing.R.string.action_balance_desc) + "\n"
                        }
                    }
                }
                // Several pending actions need several lines, so single-line mode is switched off
                // here.
                descTv.isSingleLine = false
                // Drop the trailing line break
                if (descText.isNotEmpty()) descText = descText.substring(0 until descText.length - 1)
                else {
                    // If no action is pending, the generic action-required text is shown instead
                    // of a blank line. For example, with pending asset and support actions the
                    // text is the two strings joined by one newline.
                    descText = context.getString(nexus.billing.R.string.action_required)
                }
            }
        }
        descTv.text = descText
        descTv.setTextColor(dcolor)

        planObject.price.also {
            // Zero or negative prices hide the cost, but its text is still set.
            costTv.visibility = if (it > 0) VISIBLE else GONE
            costTv.text = it.formattedAmount(planObject.currency)
        }

    }


}
