/*
 * Builds one clickable row of a call-history list and fills it from a PublicCall. The constructor
 * lays out a hidden date header above a horizontal strip. That strip has a time column and a
 * details column with title, number, price, duration and a hidden plan panel. showCall sets the
 * time, duration and a direction-based title. For calls to or from the phone network it also shows
 * the remote number and a charge worked out from the local participant's rate, and asks
 * ChatUiController.delegate for plan details. The counter showSeq lets a late plan reply for an
 * earlier binding be dropped after the row has been bound again.
 */
package nexus.chatui.widgets

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.core.NCPCore
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

/**
 * dateTv is public, starts GONE and is never touched by showCall, so the caller controls the date
 * header's text and visibility.
 */
class RowCallHistory(val ctx: Context):LinearLayout(ctx) {

    val dateTv: TextView
    val timeTv: TextView
    val titleTv: TextView
    val numberTv: TextView
    val priceTv: TextView
    val durationTv: TextView
    private lateinit var planLyt: LinearLayout
    private lateinit var planImg: ImageView
    private lateinit var planNameTv: TextView
    private lateinit var planNumberTv: TextView
    private lateinit var planPriceTv: TextView
    private lateinit var planUnitTv: TextView
    /**
     * Incremented at the start of every showCall; a plan callback keeps the value it was started
     * with and applies its result only if no later showCall has run since.
     */
    private var showSeq = 0

    init {
        setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
        // Clickable so the selectable background gives touch feedback for the whole row.
        isClickable=true
        // Animates visibility changes of this layout's direct children only (dateTv and the
        // horizontal strip), not of views nested deeper such as planLyt.
        layoutTransition= LayoutTransition()
        orientation=VERTICAL
        setPadding(0, Theme.dp(2f), 0, Theme.dp(2f))
        dateTv=TextView(ctx).also {
            addView(it, ViewUtils.linearMatchWrap())
            it.setPadding(Theme.dp(15f),0,0,0)
            it.isSingleLine = true
            it.visibility=View.GONE
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            it.setTypeface(Theme.font_2, Typeface.BOLD)
        }
        val horLyt=LinearLayout(ctx).also {
            it.setPadding(Theme.dp(15f),Theme.dp(3f),Theme.dp(15f),Theme.dp(5f))
            addView(it, ViewUtils.linearMatchWrap())
            it.orientation=HORIZONTAL
            it.setBackgroundResource(ViewUtils.selectableResId(ctx))
        }
        timeTv=TextView(ctx).also {
            // Width 0 with weights .25 and .75 splits the strip 1:3 between the time column and
            // the details column.
            horLyt.addView(it, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .25f))
            it.isSingleLine = true
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.setTypeface(Theme.font_2)
        }
        val vLyt=LinearLayout(ctx).also {
            horLyt.addView(it, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .75f))
            it.orientation=VERTICAL
        }
        titleTv=TextView(ctx).also {
            vLyt.addView(it, ViewUtils.linearMatchWrap())
            it.isSingleLine = true
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.setTypeface(Theme.font_2, Typeface.BOLD)
        }
        numberTv=TextView(ctx).also {
            vLyt.addView(it, ViewUtils.linearMatchWrap())
            it.isSingleLine = true
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.setTypeface(Theme.font_2)
        }
        priceTv=TextView(ctx).also {
            vLyt.addView(it, ViewUtils.linearMatchWrap())
            it.isSingleLine = true
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.setTypeface(Theme.font_2)
        }
        durationTv=TextView(ctx).also {
            vLyt.addView(it, ViewUtils.linearMatchWrap())
            it.isSingleLine = true
            it.setTextColor(Theme.getColor("key_greyColor"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.setTypeface(Theme.font_2)
        }
        // Stays GONE until a plan callback for the current binding makes it visible.
        planLyt=LinearLayout(context).also {
            vLyt.addView(it, ViewUtils.linearMatchWrap())
            it.orientation=LinearLayout.HORIZONTAL
            it.gravity=Gravity.CENTER_VERTICAL
            it.visibility=View.GONE
        }
        planImg = ImageView(ctx).also {
            planLyt.addView(it, ViewUtils.linearParams(30, 30))
            it.setImageResource(R.drawable.ic_avatar)
        }
        // Weight 1 lets the name and number column take whatever width the wrap-sized price column
        // leaves.
        LinearLayout(ctx).also { infoLyt ->
            planLyt.addView(infoLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            infoLyt.orientation = LinearLayout.VERTICAL
            infoLyt.gravity = Gravity.CENTER_VERTICAL
            infoLyt.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)

            planNameTv = TextView(ctx).also { planName ->
                planName.setTextColor(Theme.getColor("key_rowTextBlack"))
                planName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                planName.setTypeface(Theme.font_2, Typeface.BOLD)
                // Application name is the default title until a plan callback replaces it.
                planName.text = NCPCore.applicationName
                planName.isSingleLine = true
                planName.ellipsize = TextUtils.TruncateAt.END
                infoLyt.addView(planName, ViewUtils.linearMatchWrap())
            }

            planNumberTv = TextView(ctx).also { planNumber ->
                planNumber.setTextColor(Theme.getColor("key_rowTextBlack"))
                planNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                planNumber.setTypeface(Theme.font_2)
                planNumber.isSingleLine = true
                planNumber.ellipsize = TextUtils.TruncateAt.END
                infoLyt.addView(planNumber, ViewUtils.linearMatchWrap())
            }
        }

        LinearLayout(ctx).also { infoLyt ->
            planLyt.addView(infoLyt, ViewUtils.linearWrapWrap())
            infoLyt.orientation = LinearLayout.VERTICAL
            infoLyt.gravity = Gravity.CENTER
            planPriceTv = TextView(ctx).also { price ->
                price.setTextColor(Theme.getColor("key_rowTextBlack"))
                price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                price.setTypeface(Theme.font_2, Typeface.BOLD)
                price.isSingleLine = true
                infoLyt.addView(price, ViewUtils.linearWrapWrap())
            }
            planUnitTv = TextView(ctx).also { unit ->
                unit.setTextColor(Theme.getColor("key_greyColor"))
                unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                unit.setTypeface(Theme.font_2, Typeface.BOLD)
                unit.text = ""
                unit.isSingleLine = true
                infoLyt.addView(unit,ViewUtils.linearWrapWrap())
            }
        }
    }

    /**
     * May be called again on the same row; every field it controls is overwritten or hidden per
     * call, and the first step invalidates any plan request still pending from the previous call.
     */
    fun showCall(call: PublicCall) {
        val seq = ++showSeq
        timeTv.text = Dates.getChatDetailsTime(call.startedAt.toLong())
        durationTv.text = Dates.formatDuration(context, call.callTimeSec())
        // The remote side is the first participant whose accountID differs from the current
        // account's; with no current account the comparison is against null, so the first
        // participant with a non-null accountID is taken.
        val remoteParticipant = call.participants.firstOrNull {
            it.accountID != NCPCore.instance.currentAccount?.accountId
        }
        (remoteParticipant?.direction ?: "").let {
            when(it){
                "in"->{
                    // An incoming call with zero duration counts as missed; outgoing calls are
                    // never titled as missed.
                    if (call.isVideo()) {
                        titleTv.text = if (call.callTimeSec() > 0) {
                            ctx.getString(R.string.in_video_call)
                        }else{
                            ctx.getString(R.string.missed_video_call)
                        }
                    } else {
                        titleTv.text = if (call.callTimeSec() > 0) {
                            ctx.getString(R.string.in_call)
                        }else{
                            ctx.getString(R.string.missed_call)
                        }
                    }
                }
                else->{
                    if (call.isVideo()) {
                        titleTv.text = ctx.getString(R.string.out_video_call)
                    } else {
                        titleTv.text = ctx.getString(R.string.out_call)
                    }
                }
            }
        }
        // Only these two call types show number, price and plan; any other type hides all three.
        if (call.type == PublicCall.CallType.peer2PSDN || call.type == PublicCall.CallType.PSDN2peer) {
            val phone=remoteParticipant?.phoneNumber
            if (remoteParticipant == null || phone == null) {
                numberTv.visibility = View.GONE
            } else {
                numberTv.visibility = View.VISIBLE
                numberTv.text = phone.toDisplayNumber()
            }

            // The local participant supplies the rate, currency and plan ID used below.
            val currentUser = call.participants.firstOrNull {
                it.accountID == NCPCore.instance.currentAccount?.accountId
            }
            if (currentUser != null) {
                // A price needs a positive rate, a currency and a positive duration; otherwise it
                // is hidden.
                if ((currentUser.rate?:0) > 0 && currentUser.currency!= null && call.callTimeSec() > 0) {
                    // The charge is rate times minutes converted with toInt, which drops any
                    // fraction; e.g. rate 3 over 120 seconds gives 3 * 2 = 6.
                    val minutes=(call.callTimeSec() / 60)
                    val sum=(currentUser.rate!! * minutes).toInt()
                    priceTv.visibility = View.VISIBLE
                    priceTv.text=sum.formattedAmount(currentUser.currency?: Currency.USD)
                } else {
                    priceTv.visibility = View.GONE
                }
                val profilePlanID= currentUser.profilePlanID
                if (profilePlanID != null) {
                    val delegate=ChatUiController.delegate
                    if (delegate!=null){
                        // The callback is posted to the main looper before touching views, because
                        // the thread the delegate answers on is not fixed here.
                        delegate.getPlanInfo(ctx, profilePlanID){ title, icon, number ->
                            Handler(Looper.getMainLooper()).post {
                                // A newer showCall has rebound the row, so this result belongs to
                                // an older call and is discarded.
                                if (seq != showSeq) return@post
                                planNameTv.text = title
                                planNumberTv.text = number?.toDisplayNumber()
                                // The number line collapses when the plan has no number.
                                planNumberTv.visibility = if (number == null) View.GONE else View.VISIBLE
                                // With no icon, planImg keeps its current image, which is
                                // ic_avatar or whatever an earlier load put there.
                                if (icon != null) {
                                    ChatUiUtils.loadImage(icon, planImg)
                                }
                                planLyt.visibility = View.VISIBLE
                            }
                        }
                    }else{
                        // Without a delegate no plan info can be fetched, so the panel is hidden.
                        planLyt.visibility = View.GONE
                    }
                } else {
                    // Without a plan ID the price is hidden as well, overriding the visibility set
                    // just above.
                    priceTv.visibility = View.GONE
                    planLyt.visibility = View.GONE
                }
            } else {
                // The local account is not among the participants, so there is no rate or plan to
                // show.
                priceTv.visibility = View.GONE
                planLyt.visibility = View.GONE
            }
        } else {
            planLyt.visibility = View.GONE
            numberTv.visibility = View.GONE
            priceTv.visibility = View.GONE
        }
    }
}
