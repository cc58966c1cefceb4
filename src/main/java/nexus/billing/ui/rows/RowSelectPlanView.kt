/*
 * Builds a card row that shows one billing plan: a logo, a name, a second line, and either a
 * per-unit price or a package usage bar, with an optional arrow. The init block creates the whole
 * view tree once and keeps each child in a field. The two showData overloads only fill those views
 * and show or hide them. setActive changes the card's background and elevation, and click
 * listeners go to the inner content layout that carries the selectable background.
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import java.util.Locale

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.billing.methods.service.Service
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.billing.models.getPlanDesc
import nexus.billing.ui.getProgressBg
import nexus.billing.ui.loadImage
import nexus.core.extentions.toDisplayNumber
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

class RowSelectPlanView(val ctx:Context):CardView(ctx) {
    val contentLyt:LinearLayout
    var image:ImageView
    var nameTv:TextView
    var numberTv:TextView
    val packageLyt:LinearLayout
    var leftTv:TextView
    var allTv:TextView
    val progress:ProgressBar
    var costTv:TextView
    var unitTv:TextView
    var arr:ImageView

    /**
     * The unit label comes from type: voice gives the minutes string, and every other type gives
     * the SMS string. A route's rate is shown first, and a package found later replaces it.
     * Pending actions replace the number line only when showActions is true or the plan state is
     * pending.
     */
    fun showData(planObject: PlanObject, type:ProfilePlanRoute.RouteType, route: ProfilePlanRoute.Response.Routes?=null, showActions:Boolean=false){
        val planDesc = getPlanDesc(planObject)
        planDesc?.logo?.also {logo->
            loadImage(logo, image)
        }?:image.setImageResource(R.drawable.ic_default_plan)
        nameTv.text = planDesc?.title ?: planObject.planInfo.name
        val units = if (type == ProfilePlanRoute.RouteType.voice) ctx.getString(R.string.min) else ctx.getString(R.string.sms)
        // With a route present, the package row and bar are hidden here, but the package lookup
        // below can show them again.
        route?.route?.also { route ->
            costTv.text = route.rate?.formattedAmount(route.currency?: Currency.USD)?:""
            unitTv.text = if(route.rate!=null)units else ""
            packageLyt.visibility = View.GONE
            progress.visibility = View.GONE
        }
        // The route's package takes precedence; the plan's first service of the package type is
        // used only when the route has none.
        val pkg = route?.`package`?.let {pkg-> Pair(pkg.total,pkg.available)}
            ?:planObject.plan.services.find { it.type == Service.Types.`package` }?.units?.let { units-> Pair(units.total,units.available) }
        pkg?.run {
            // A null total skips the whole package block, so any route rate set above stays
            // visible; toInt truncates fractional totals.
            val total = first?.toInt() ?: return@run
            // The cost and unit texts are cleared because the usage bar takes their place.
            costTv.text = ""
            unitTv.text = ""
            allTv.text = ctx.getString(R.string.all_units)+": "+total+" "+units
            leftTv.text = ctx.getString(R.string.left)+": "+second+" "+units
            // For example, total 100 and available 40 give max 100, progress 40, and texts like
            // "Left: 40 min" and "All units: 100 min".
            progress.max = total
            // A null available count leaves the bar empty at 0.
            progress.progress = second?.toInt()?:0
            progress.visibility = View.VISIBLE
            packageLyt.visibility = View.VISIBLE
        }
        if(showActions || planObject.plan.state == ProfilePlan.State.pending){
            var actionText = ""
            // For each action, only the first kind whose info is present among identity, asset,
            // support and balance is checked. The elvis chain moves on only when the earlier info
            // is null, so a non-pending identity entry still stops the search.
            planObject.plan.actions.forEach { action->
              action.identity?.info?.also {info->
                  if(info.state == ProfilePlan.Action.State.pending){

                      // The first required entry's country is used as both language and country to
                      // get a localized country name. An empty list gives just the plain
                      // verification label.
                      val verify = info.required.firstOrNull()?.let {verify->
                          context.getString(R.string.verification)+" "+Locale(verify.country,verify.country).displayCountry
                      }?:context.getString(R.string.verification)
                      actionText+=verify
                      actionText+="\n"
                  }
              }?:run {
                action.asset?.info?.also {info->
                    if(info.state == ProfilePlan.Action.State.pending){
                     actionText+=context.getString(R.string.select_did_number)+"\n"
                    }
                }?:run {
                    action.support?.info?.also { support->
                        if(support.state == ProfilePlan.Action.State.pending){
                            actionText+=context.getString(R.string.talk_to_support)+"\n"
                        }
                    }?:run {
                        // A balance action with no info adds nothing.
                        action.balance?.also { balance->
                            balance.info?.also {
                                if (it.state == ProfilePlan.Action.State.pending){
                                    actionText+=context.getString(R.string.action_balance_desc)+"\n"
                                }
                            }
                        }
                    }
                }
              }
            }
            // Multi-line mode lets each pending action sit on its own line.
            numberTv.setSingleLine(false)
            // every entry ends with a line break; the last one is cut off
            numberTv.text = if(actionText.isNotEmpty())context.getString(R.string.to_activate_plan_need)+":\n${actionText.substring(0,actionText.length-1)}" else actionText
            numberTv.setTextColor(ContextCompat.getColor(context,R.color.orange_color))
            // The line stays visible even when no action was pending and the text is empty.
            numberTv.visibility = View.VISIBLE
        } else {
            // This resets the colour that the action branch sets to orange.
            numberTv.setTextColor(Theme.getColor("key_rowTextBlack"))
            // The number comes from the first service that has an asset; without one the second
            // line is hidden.
            planObject.plan.services.find { it.asset!=null }?.also { s->
                numberTv.text = s.asset?.number?.toDisplayNumber()
                numberTv.visibility = View.VISIBLE
            }?:run { numberTv.visibility = View.GONE }
        }
    }
    /**
     * This overload only sets the logo, name and short description, and it shows the arrow. The
     * cost, unit and package views keep whatever state they already had.
     */
    fun showData(planInfo: PlanInfo){
        planInfo.description?.logo?.also {
            loadImage(it, image)
        }?: image.setImageResource(R.drawable.ic_default_plan)
        numberTv.text = planInfo.description?.shortText
        nameTv.text = planInfo.description?.title ?: planInfo.name
        arr.visibility = View.VISIBLE
    }

    /**
     * Hierarchy: the horizontal content row holds the logo, a weighted name column (name, number
     * line, package row, progress bar), a cost column, and the arrow.
     */
    init {
        background=ViewUtils.getRect(Theme.getColor("key_blockView"),Theme.dp(10f))
        cardElevation = Theme.dp(3f).toFloat()
        radius = Theme.dp(15f).toFloat()
        contentLyt = LinearLayout(ctx)
        addView(contentLyt, ViewUtils.cardMatchWrap())
        contentLyt.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The ripple and clickable state are on the inner layout rather than the card, which
            // is why setOnClickListener below forwards there.
            setBackgroundResource(ViewUtils.selectableResId(ctx))
            isClickable = true
            isFocusable = true
            setPadding(Theme.dp(10f),Theme.dp(7f),Theme.dp(10f),Theme.dp(7f))
        }
        image = ImageView(ctx)
        contentLyt.addView(image,ViewUtils.linearParams(52,52))
        val nameLyt = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Theme.dp(10f),0,Theme.dp(10f),0)
        }
        // Width 0 with weight 1 lets the name column take the space left by the logo, cost and
        // arrow.
        contentLyt.addView(nameLyt,ViewUtils.linearParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f))
        nameTv = TextView(ctx).apply {
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP,15f)
            setTypeface(Theme.font_2, Typeface.BOLD)
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }
        nameLyt.addView(nameTv,ViewUtils.linearMatchWrap())
        numberTv = TextView(ctx).apply {
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            typeface = Theme.font_2
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }
        nameLyt.addView(numberTv,ViewUtils.linearMatchWrap())
        packageLyt = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
            setPadding(0,Theme.dp(2f),0,Theme.dp(2f))
        }
        nameLyt.addView(packageLyt,ViewUtils.linearMatchWrap())
        leftTv = TextView(ctx).apply {
            typeface = Theme.font_2
            setTextColor(Theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP,12f)
        }
        packageLyt.addView(leftTv,ViewUtils.linearParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f))
        allTv = TextView(ctx).apply {
            setTextColor(Theme.getColor("key_greyColor"))
            gravity = Gravity.END
            typeface = Theme.font_2
            setTextSize(TypedValue.COMPLEX_UNIT_SP,12f)
        }
        packageLyt.addView(allTv,ViewUtils.linearParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f))
        // The horizontal style with isIndeterminate false gives a determinate bar driven by max
        // and progress in showData.
        progress = ProgressBar(ctx,null,android.R.attr.progressBarStyleHorizontal)
        progress.isIndeterminate = false
        progress.visibility = View.GONE
        // The track uses a translucent form of the primary colour, and the filled part uses the
        // solid primary colour.
        progress.progressDrawable=getProgressBg(Theme.addTrans(Theme.getColor("key_primaryColor"),50),Theme.getColor("key_primaryColor"))
        nameLyt.addView(progress,ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT,Theme.dp(6f),0f))
        val costLyt = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        contentLyt.addView(costLyt,ViewUtils.linearWrapWrap())
        costTv = TextView(ctx).apply {
            setTextColor(Theme.getColor("key_primaryColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            setTypeface(Theme.font_2, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        costLyt.addView(costTv,ViewUtils.linearWrapWrap())
        unitTv = TextView(ctx).apply {
            setTextColor(Theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            setTypeface(Theme.font_2, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        costLyt.addView(unitTv,ViewUtils.linearWrapWrap())
        arr = ImageView(ctx)
        contentLyt.addView(arr,ViewUtils.linearParams(15,15))
        arr.setImageResource(R.drawable.ic_arrow_right)
        // The arrow stays hidden unless the PlanInfo overload shows it.
        arr.visibility = View.GONE
        arr.setColorFilter(Theme.getColor("key_primaryColor"))
    }
    /**
     * Inactive rows take the main background colour and zero elevation, so they sit flat against
     * the screen; active rows get back the init look.
     */
    fun setActive(active:Boolean){
        background=ViewUtils.getRect(Theme.getColor(if(active)"key_blockView" else "key_mainBackground"),Theme.dp(10f))
        cardElevation = if(active)Theme.dp(3f).toFloat() else 0f
    }
    /**
     * The listener goes to the content layout, so taps hit the view that has the selectable
     * background. The card itself never receives the listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        contentLyt.setOnClickListener(l)
    }
}
