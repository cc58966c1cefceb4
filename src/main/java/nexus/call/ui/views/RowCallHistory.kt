/*
 * A call-history list row that builds a fixed view tree once in its constructor and refills it for
 * each call in showCall. The row has a date header (hidden at construction), then a time column
 * beside a column holding the title, phone number, price, duration and a hidden plan strip.
 * showCall picks the caller, chooses the title, and for group calls replaces the title later with
 * a name loaded on an IO coroutine. For phone-network calls it also shows the number and price,
 * and asks the call manager's delegate for plan details, whose picture is fetched by loadImage.
 * titleJob is the only state shared between calls and is cancelled each time showCall starts.
 */
package nexus.call.ui.views

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.utils.ViewUtils
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.models.CallObject
import nexus.call.utils.Dates
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall.CallDirection
import nexus.core.methods.publicmethods.PublicCall.CallParticipant
import nexus.core.methods.publicmethods.PublicCall.CallType
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.formattedAmount

/**
 * Holds public references to its text views so an owner can adjust them, for example the date
 * header, which showCall never changes.
 */
class RowCallHistory(val ctx: Context) : LinearLayout(ctx) {
    /**
     * Starts GONE; only code outside showCall can give it text or make it visible.
     */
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
     * Handle to the coroutine that rewrites the group-call title; showCall cancels it first so a
     * lookup begun for an earlier call does not overwrite the title of the call now shown.
     */
    private var titleJob: Job? = null

    init {
        // The selectable background plus isClickable gives touch feedback, and the
        // LayoutTransition animates visibility changes of this layout's direct children.
        setBackgroundResource(ViewUtils.selectableResId(ctx))
        layoutParams = ViewUtils.linearMatchWrap()
        layoutTransition = LayoutTransition()
        isClickable = true
        orientation = VERTICAL
        setPadding(0, dp(2f), 0, dp(2f))
        dateTv = TextView(ctx)
        addView(dateTv, ViewUtils.linearMatchWrap())
        dateTv.setPadding(dp(15f), 0, 0, 0)
        dateTv.isSingleLine = true
        dateTv.visibility = GONE
        dateTv.ellipsize = TextUtils.TruncateAt.END
        dateTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        dateTv.setTypeface(Theme.font_2, Typeface.BOLD)

        // The time and text columns use width 0 with weights 0.25 and 0.75, so they split the row
        // width 1:3; -2 is WRAP_CONTENT height.
        var horLyt = LinearLayout(ctx)
        horLyt.setPadding(dp(15f), dp(3f), dp(15f), dp(5f))
        addView(horLyt, ViewUtils.linearMatchWrap())
        horLyt.orientation = HORIZONTAL
        horLyt.setBackgroundResource(ViewUtils.selectableResId(ctx))
        timeTv = TextView(ctx)
        horLyt.addView(timeTv, ViewUtils.linearParams(0, -2, 0.25f))
        timeTv.isSingleLine = true
        timeTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        timeTv.typeface = Theme.font_2
        var vLyt = LinearLayout(ctx)
        horLyt.addView(vLyt, ViewUtils.linearParams(0, -2, 0.75f))
        vLyt.orientation = VERTICAL
        titleTv = TextView(ctx)
        vLyt.addView(titleTv, ViewUtils.linearMatchWrap())
        titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
        numberTv = TextView(ctx)
        vLyt.addView(numberTv, ViewUtils.linearMatchWrap())
        numberTv.isSingleLine = true
        numberTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        numberTv.typeface = Theme.font_2
        priceTv = TextView(ctx)
        vLyt.addView(priceTv, ViewUtils.linearMatchWrap())
        priceTv.isSingleLine = true
        priceTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        priceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        priceTv.typeface = Theme.font_2

        durationTv = TextView(ctx)
        vLyt.addView(durationTv, ViewUtils.linearMatchWrap())
        durationTv.isSingleLine = true
        durationTv.setTextColor(Theme.getColor("key_greyColor"))
        durationTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        durationTv.typeface = Theme.font_2

        // Plan strip stays GONE until a plan callback in showCall makes it visible.
        planLyt = LinearLayout(context).apply {
            this.orientation = LinearLayout.HORIZONTAL
            this.gravity = Gravity.CENTER_VERTICAL
            this.visibility = View.GONE
        }
        vLyt.addView(planLyt, ViewUtils.linearMatchWrap())

        planImg = ImageView(ctx)
        planImg.setImageResource(R.drawable.ic_avatar)
        planLyt.addView(planImg, ViewUtils.linearParams(30, 30))

        val nameLyt = LinearLayout(ctx)
        nameLyt.orientation = LinearLayout.VERTICAL
        nameLyt.gravity = Gravity.CENTER_VERTICAL
        nameLyt.setPadding(dp(10f), 0, dp(10f), 0)
        planLyt.addView(nameLyt, ViewUtils.linearParams(0, -2, 1f))
        planNameTv = TextView(ctx)
        planNameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        planNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        planNameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        // Placeholder title, replaced by the plan title once getPlanInfo answers.
        planNameTv.text = NCPCore.applicationName
        planNameTv.isSingleLine = true
        planNameTv.ellipsize = TextUtils.TruncateAt.END
        nameLyt.addView(planNameTv, ViewUtils.linearMatchWrap())
        planNumberTv = TextView(ctx)
        planNumberTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        planNumberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        planNumberTv.typeface = Theme.font_2
        planNumberTv.isSingleLine = true
        planNumberTv.ellipsize = TextUtils.TruncateAt.END
        nameLyt.addView(planNumberTv, ViewUtils.linearMatchWrap())


        val priceLyt = LinearLayout(ctx)
        priceLyt.orientation = LinearLayout.VERTICAL
        priceLyt.gravity = Gravity.CENTER
        planLyt.addView(priceLyt, ViewUtils.linearWrapWrap())

        planPriceTv = TextView(ctx)
        planPriceTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        planPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        planPriceTv.setTypeface(Theme.font_2, Typeface.BOLD)
        planPriceTv.isSingleLine = true
        priceLyt.addView(planPriceTv, ViewUtils.linearWrapWrap())
        planUnitTv = TextView(ctx)
        planUnitTv.setTextColor(Theme.getColor("key_greyColor"))
        planUnitTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        planUnitTv.setTypeface(Theme.font_2, Typeface.BOLD)
        // showCall never sets this unit label, so it stays empty.
        planUnitTv.text = ""
        planUnitTv.isSingleLine = true
        priceLyt.addView(planUnitTv, ViewUtils.linearWrapWrap())
    }

    /**
     * Fills every view for one call and hides the optional rows that do not apply, so a reused row
     * keeps no stale number, price or plan, except plan values already loaded, which the next plan
     * answer overwrites.
     */
    @SuppressLint("SetTextI18n")
    fun showCall(call: CallObject) {
        titleJob?.cancel()
        timeTv.text = Dates.getChatDetailsTime(ctx, call.startedAt)
        durationTv.text = Dates.formatDuration(context, call.callTimeSec())
        // For a group call (channelId set) the caller is the participant with direction out;
        // otherwise findCaller() chooses it.
        var caller: CallParticipant?

        if (call.channelId != null) {
            caller = call.participants.find { it.direction == CallDirection.out }
        } else {
            caller = call.findCaller()
        }
        if (call.channelId == null) {
            // A null caller turns into "", which never equals `in`, so an unknown caller gets the
            // outgoing titles. Incoming calls with zero talk time count as missed: an audio call
            // of 0 s shows missed_call, one of 42 s shows in_call.
            if (CallDirection.`in` == (caller?.direction ?: "")) {
                if (call.isVideo()) {
                    titleTv.setText(if (call.callTimeSec() > 0) R.string.in_video_call else R.string.missed_video_call)
                } else {
                    titleTv.setText(if (call.callTimeSec() > 0) R.string.in_call else R.string.missed_call)
                }
            } else {
                if (call.isVideo()) {
                    titleTv.setText(R.string.out_video_call)
                } else {
                    titleTv.setText(R.string.out_call)
                }
            }
        } else {
            // A generic title is shown at once; it stays if the caller has no account id.
            titleTv.setText(R.string.started_group_call)
            val accountId = caller?.accountID

            if (accountId != null) {
                // The account is read synchronously on IO, and only the view update moves to Main.
                // A null account falls back to the user string, giving for example "<user>
                // <started_group_call>".
                val scope = CoroutineScope(Dispatchers.IO)
                titleJob = scope.launch {
                    val account = getAccount(NCPCore.getInstance()).getAccountByIdSync(accountId)
                    withContext(Dispatchers.Main) {
                        try {
                            val displayName = account?.displayName ?: context.getString(R.string.user)
                            titleTv.text = "${displayName} ${context.getString(R.string.started_group_call)}"
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

        // Number, price and plan apply only to calls between a peer and the phone network; all
        // other types hide all three.
        if (call.type == CallType.peer2PSDN || call.type == CallType.PSDN2peer) {
            val number = caller?.phoneNumber
            if (number != null) {
                numberTv.visibility = View.VISIBLE
                numberTv.text = number.toDisplayNumber()
            } else {
                numberTv.visibility = GONE
            }

            // Set once a plan id was found; otherwise plan and price rows are hidden below
            var planShow = false
            // This second lookup, called with true, supplies the rate, currency and plan id.
            val account = call.findCaller(true)

            if (account != null) {
                val rate = account.rate
                // Price needs a positive rate, a currency and some talk time. The amount is rate
                // times callTimeSec()/60, cut to Int by toInt(); for example 120 s at rate 3 gives
                // 2 minutes and an amount of 6.
                if (rate != null && rate > 0 && account.currency != null && call.callTimeSec() > 0) {
                    val minute = call.callTimeSec() / 60
                    val amount: Int = (rate * minute).toInt()
                    priceTv.visibility = View.VISIBLE
                    priceTv.text = amount.formattedAmount(account.currency ?: Currency.USD)
                } else {
                    priceTv.visibility = GONE
                }

                // Any non-null plan id sets planShow, even when no delegate exists. Without a plan
                // id the block below hides the price too, so a price only stays visible alongside
                // a plan id.
                val planID = account.profilePlanID
                if (planID != null) {
                    val callKit = getCallKit(NCPCore.getInstance())
                    val nexusDelegate = callKit.callManager.delegate
                    if (nexusDelegate != null) {
                        // The answer is posted to the main looper, so these view writes run on the
                        // UI thread whatever thread the delegate calls back on. A missing number
                        // hides the number line, and a picture, when given, is passed to loadImage
                        // as a file id.
                        nexusDelegate.getPlanInfo(ctx, planID) { title, picture, number ->
                            run {
                                Handler(Looper.getMainLooper()).post {
                                    planNameTv.text = title
                                    planNumberTv.text = number?.toDisplayNumber()
                                    planNumberTv.visibility = if (number != null) View.VISIBLE else View.GONE
                                    if (picture != null) {
                                        loadImage(picture, planImg)
                                    }
                                    planLyt.visibility = View.VISIBLE
                                }
                            }
                        }
                    } else {
                        // With no delegate to ask, the plan strip is hidden, but planShow is still
                        // set, so the price set above stays as it is.
                        planLyt.visibility = View.GONE
                    }
                    planShow = true
                }
            }
            // Reached with planShow false when there is no caller account or no plan id.
            if (!planShow) {
                planLyt.visibility = GONE
                priceTv.visibility = GONE
            }
        } else {
            planLyt.visibility = GONE
            numberTv.visibility = GONE
            priceTv.visibility = GONE
        }
    }

    /**
     * Loads a file by id on IO and shows it in img. Flow errors are logged by catch, which ends
     * the flow without an image. Each emitted file clears any colour filter and sets the image URI
     * from its path on Main. The launched job is not kept, so nothing cancels it when the row is
     * reused.
     */
    private fun loadImage(fileID: String, img: ImageView) {
        CoroutineScope(Dispatchers.IO).launch {
            val controller = getFile(NCPCore.getInstance())
            controller.loadImage(fileID, true).catch {
                Logger.log("RowCallHistory:loadImage", it.toString())
            }.collect { file ->
                withContext(Dispatchers.Main) {
                    // Failures while decoding or setting the image are logged instead of crashing
                    // the UI thread.
                    try {
                        img.colorFilter = null
                        img.setImageURI(Uri.parse(file.absolutePath))
                    } catch (ex: Exception) {
                        Logger.log("Utils:loadImage", ex.toString())
                    }
                }
            }
        }
    }
}
