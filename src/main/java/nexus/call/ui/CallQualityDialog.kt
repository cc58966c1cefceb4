/*
 * Builds and shows a two-step call rating dialog: a star bar, then optional follow-up questions
 * chosen by the star count, and sends the result through the call manager. The rating listener
 * decides whether a questions page follows and switches the OK button between next and send. The
 * OK handler reads the shared callBackStates flags to either switch pages or send. Results go out
 * only while the network reports connected.
 */
package nexus.call.ui

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import nexus.appui.Theme
import nexus.appui.utils.AnimationUtil
import nexus.appui.utils.ViewUtils
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.RateCallStruct
import nexus.call.helpers.setCallQuality
import nexus.call.methods.requests.CallQualitySet
import nexus.call.ui.views.CallQualityView
import nexus.call.ui.views.TamosRatingBar
import nexus.core.NCPCore

class CallQualityDialog(private val context: Context) {

    fun showCallQualityDialog(rateStruct: RateCallStruct) {
        try {
            // Flags shared by both listeners: index 0 means the current rating has matching
            // questions still to show, and index 1 means the questions page is on screen.
            val callBackStates = booleanArrayOf(false, false)
            val view = ScrollView(context)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val mainView = LinearLayout(context)
            view.addView(mainView, -1, -2)
            mainView.orientation = LinearLayout.VERTICAL

            val rateView = LinearLayout(context)
            mainView.addView(rateView, ViewUtils.linearMatchWrap())
            rateView.orientation = LinearLayout.VERTICAL
            rateView.gravity = Gravity.CENTER_HORIZONTAL

            val tvInfo = TextView(context)
            rateView.addView(tvInfo, ViewUtils.linearMatchWrap())
            tvInfo.setTextColor(Theme.getColor("key_rowTextBlack"))
            tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            tvInfo.gravity = Gravity.CENTER_HORIZONTAL
            tvInfo.text = String.format(context.getString(R.string.rate_call_text), NCPCore.applicationName)
            tvInfo.typeface = Theme.font
            val padding = Theme.dp(10.0f)
            tvInfo.setPadding(padding, padding, padding, padding)

            // Star size uses integer division of 200 by the star count, so 5 stars give 40 and 3
            // give 66; a zero count throws, and the catch below skips the dialog.
            val size = 200 / rateStruct.callQuality.numberOfStars

            val ratingBar = TamosRatingBar(context)
            rateView.addView(ratingBar, ViewUtils.linearMatchWrap())
            ratingBar.setFillColor(Theme.getColor("key_primaryColor"))
            ratingBar.setStarBackgroundColor(Theme.getColor("key_greyColor"))
            ratingBar.setBorderColor(Theme.getColor("key_primaryColor"))
            ratingBar.gravity = TamosRatingBar.Gravity.Left
            ratingBar.numberOfStars = rateStruct.callQuality.numberOfStars
            ratingBar.stepSize = 1f
            ratingBar.setStarSize(size, 0)
            ratingBar.setStarsSeparation(10f, 0)

            val qualityView = CallQualityView(context)
            mainView.addView(qualityView, ViewUtils.linearMatchWrap())

            val builder = AlertDialog.Builder(context, Theme.dialogTheme)
            // The positive button gets a null listener here and its own click listener after show,
            // so pressing it does not auto-dismiss and the handler decides when to close.
            val dialog = builder.setTitle(R.string.rate_call).setView(view).setPositiveButton(R.string.send, null).setNegativeButton(R.string.cancel, null).create()
            dialog.show()

            // getButton only returns the buttons once the dialog is shown; OK stays disabled until
            // a nonzero rating is picked.
            val okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            okBtn.isEnabled = false

            val cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

            okBtn.setOnClickListener {
                val star = ratingBar.rating.toInt()
                // First press after a rating with matching questions hides the stars, shows the
                // questions and retitles the dialog, so the next press sends.
                if (callBackStates[0]) {
                    callBackStates[0] = false
                    callBackStates[1] = true
                    AnimationUtil.slideOutToLeft(context, rateView)
                    rateView.visibility = View.GONE
                    AnimationUtil.slideInFromRight(context, qualityView)
                    qualityView.visibility = View.VISIBLE
                    okBtn.setText(R.string.send)
                    dialog.setTitle(rateStruct.callQuality.text)
                } else if (callBackStates[1]) {
                    // Second press sends the star count, read at click time, together with the
                    // collected answers.
                    sendCallQualityResult(rateStruct.callId, rateStruct.endpointId, rateStruct.duration.toInt(), star, qualityView.answers)
                    dialog.dismiss()
                } else {
                    // No questions matched the rating, so the result goes out with null answers.
                    sendCallQualityResult(rateStruct.callId, rateStruct.endpointId, rateStruct.duration.toInt(), star, null)
                    dialog.dismiss()
                }
            }

            cancelBtn.setOnClickListener {
                dialog.dismiss()
            }

            // Each change enables OK for any rating above zero and keeps the options whose
            // askStars contain the whole-star rating; for example, rating 2 keeps every option
            // listing 2.
            ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
                okBtn.isEnabled = rating > 0f
                if (rating > 0f) {
                    val options = rateStruct.callQuality.options.filter { it.askStars.contains(rating.toInt()) }
                    if (options.isNotEmpty()) {
                        callBackStates[0] = true
                        qualityView.setQuestions(ArrayList(options))
                        okBtn.setText(R.string.next)
                        return@setOnRatingBarChangeListener
                    }
                }
                // A zero rating or no matching option keeps the dialog single-step, so OK sends
                // directly.
                callBackStates[0] = false
                okBtn.setText(R.string.send)
            }
        } catch (e: Exception) {
            // Only failures while building the dialog land here; the listeners run later, outside
            // this try.
            Log.e("CallQuality", "showCallRateDialog: " + e.message)
        }
    }

    /**
     * Drops the result when the network is not connected; duration is truncated to Int before
     * sending.
     */
    private fun sendCallQualityResult(callId: String, endpointId: String, duration: Int, stars: Int, answers: Array<CallQualitySet.QualityAnswer>?) {
        val network = NCPCore.getInstance().network
        if (network.isConnected) {
            getCallKit(NCPCore.getInstance()).callManager.setCallQuality(callId, endpointId, duration, stars, answers)
        }
    }

    /**
     * Each call builds a new dialog; nothing is cached.
     */
    companion object {
        @JvmStatic
        fun getInstance(context: Context): CallQualityDialog {
            return CallQualityDialog(context)
        }
    }
}
