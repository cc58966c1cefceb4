/*
 * Shows the user's daily, weekly and monthly spending limits in a bottom sheet. The constructor
 * builds the whole view tree once: a header with a title and close button sits above a frame that
 * stacks three LimitView rows over a progress bar. show() expands and opens the sheet, then
 * requests the profile. That subscription is kept in a CompositeDisposable so close() can dismiss
 * the sheet and cancel pending work. Both result callbacks first check that the sheet is still
 * showing before they touch any view.
 */
package nexus.wallet.ui.dialogs

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.rxjava3.disposables.CompositeDisposable
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.util.Currency
import nexus.wallet.getWalletKit
import nexus.wallet.ui.views.LimitView
import nexus.wallet.utils.Utils

class ProfileLimitsDialog(
    val activity: Activity
) : BaseDialog() {
    /**
     * Holds the profile request. CompositeDisposable.clear() disposes it but leaves the container
     * usable, so a later show() can add a new request.
     */
    private val bag = CompositeDisposable()
    /**
     * Assigned only in init and never reset here, so the safe calls below never skip once
     * construction finishes.
     */
    private var bottomDialog: BottomSheetDialog? = null

    private var closeBtn: ImageView
    private val vertContent: LinearLayout
    private val dayLimits: LimitView
    private val weekLimits: LimitView
    private val monthLimits: LimitView
    private val progressBar: ProgressBar

    init {
        // Pixel values converted from dp, reused for corner shapes, padding and margins.
        val p15 = Utils.dp(15f)
        val p20 = Utils.dp(20f)

        val font = Theme.font_2

        bottomDialog = BottomSheetDialog(activity, R.style.SheetDialog)

        // The host activity's window is changed too, not only the sheet's, and close() does not
        // restore its previous mode.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val scroll = NestedScrollView(activity)
        // Uses the same rect arguments as the header background, so the scroll and the header
        // share one corner shape.
        scroll.background = ViewUtils.getRect(Theme.getColor("key_blockView"), p15, p15, 0, 0)
        // Stretches the content to the viewport height even when the rows are shorter than it.
        scroll.isFillViewport = true

        val contentLyt = LinearLayout(activity)
        contentLyt.orientation = LinearLayout.VERTICAL
        scroll.addView(contentLyt, ViewUtils.frameMatchMatch())

        val headLyt = FrameLayout(activity)
        contentLyt.addView(headLyt, ViewUtils.frameMatchWrap())
        headLyt.setPadding(p20, p15, p20, p15)
        headLyt.background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), p15, p15, 0, 0)

        val tvTitle = TextView(activity)
        headLyt.addView(tvTitle, ViewUtils.frameWrapWrap(Gravity.CENTER))
        tvTitle.setTypeface(font, Typeface.BOLD)
        tvTitle.text = activity.getString(nexus.wallet.R.string.wallet_limits)
        tvTitle.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        closeBtn = ImageView(activity)
        headLyt.addView(closeBtn, ViewUtils.frameParams(25, 25, Gravity.END))
        closeBtn.setImageResource(nexus.wallet.R.drawable.ic_close)
        closeBtn.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        closeBtn.setColorFilter(Theme.getColor("key_greyColor"))
        // Closing also cancels any profile request still in flight, through close().
        closeBtn.setOnClickListener { close() }

        val frame = FrameLayout(activity)
        // The rows and the spinner are stacked in this frame. INVISIBLE rows still take up layout
        // space, so the frame keeps the rows' height while the spinner sits over them.
        contentLyt.addView(frame, ViewUtils.linearMatchMatch())

        vertContent = LinearLayout(activity)
        vertContent.orientation = LinearLayout.VERTICAL
        vertContent.gravity = Gravity.CENTER_HORIZONTAL
        // Hidden until the limits have been loaded
        vertContent.visibility = View.INVISIBLE

        frame.addView(vertContent, ViewUtils.frameMatchWrap())

        dayLimits = LimitView(activity)
        // One params variable is reused for all three rows. The first row gets top margin p15, the
        // last gets bottom margin p20, and each inner edge gets 7dp, so adjacent rows end up 14dp
        // apart.
        var dayParams = ViewUtils.linearMatchWrap()
        dayParams.setMargins(p20, p15, p20, Theme.dp(7f))
        vertContent.addView(dayLimits, dayParams)

        weekLimits = LimitView(activity)
        dayParams = ViewUtils.linearMatchWrap()
        dayParams.setMargins(p20, Theme.dp(7f), p20, Theme.dp(7f))
        vertContent.addView(weekLimits, dayParams)

        monthLimits = LimitView(activity)
        dayParams = ViewUtils.linearMatchWrap()
        dayParams.setMargins(p20, Theme.dp(7f), p20, p20)
        vertContent.addView(monthLimits, dayParams)

        // Visible by default, so it shows while the profile loads.
        progressBar = ProgressBar(activity)

        val pLp = ViewUtils.frameWrapWrap()
        pLp.gravity = Gravity.CENTER
        pLp.topMargin = p15
        pLp.bottomMargin = p15
        frame.addView(progressBar, pLp)

        bottomDialog?.setContentView(scroll, ViewUtils.frameMatchWrap())
    }

    /**
     * The profile may arrive after the sheet has been dismissed. This returns false in that case,
     * or if the dialog is null.
     */
    private fun isLive(): Boolean {
        return bottomDialog?.isShowing ?: false
    }

    public override fun show() {
        super.show()

        bottomDialog?.also {
            // State and skipCollapsed are set before show(), so the sheet opens fully expanded and
            // dragging it down dismisses it instead of stopping at a collapsed height.
            bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            bottomDialog?.behavior?.skipCollapsed = true
            bottomDialog?.show()

            // The navigation bar color is set after show(), once the sheet's window is in use.
            it.window?.navigationBarColor = Theme.getColor("key_whiteBackground")
        }

        // Each show() starts a new request, so showing the sheet again reloads the limits.
        loadLimits()
    }

    private fun loadLimits() {
        bag.add(
            getWalletKit(NCPCore.getInstance())
                .controller
                .profileGet()
                .subscribe(
                    { profile ->
                        if (isLive()) {
                            // limits and spent each carry day, week and month values, passed in
                            // matching pairs to the three rows.
                            val limits = profile.limits
                            val spent = profile.spent
                            // A null currency falls back to USD. An unknown name throws inside
                            // onNext, which RxJava routes to the error callback, so the error is
                            // shown.
                            val currency = profile.currency?.let { Currency.valueOf(it) } ?: Currency.USD

                            dayLimits.setData(
                                nexus.wallet.R.drawable.ic_daily,
                                activity.getString(nexus.wallet.R.string.daily_limit),
                                limits.day,
                                spent.day,
                                currency)

                            weekLimits.setData(
                                nexus.wallet.R.drawable.ic_weekly,
                                activity.getString(nexus.wallet.R.string.weekly_limit),
                                limits.week,
                                spent.week,
                                currency)

                            monthLimits.setData(
                                nexus.wallet.R.drawable.ic_monthly,
                                activity.getString(nexus.wallet.R.string.monthly_limit),
                                limits.month,
                                spent.month,
                                currency)

                            // Swaps the spinner for the rows only after all three rows are filled.
                            progressBar.visibility = View.GONE
                            vertContent.visibility = View.VISIBLE
                        }
                    },
                    {
                        if (isLive()) {
                            // On failure the rows stay hidden, the error is shown and the sheet
                            // closes.
                            val currency = Currency.USD

                            // Zeros and USD replace whatever an earlier load put into the rows.
                            dayLimits.setData(
                                nexus.wallet.R.drawable.ic_daily,
                                activity.getString(nexus.wallet.R.string.daily_limit),
                                0,
                                0,
                                currency)

                            weekLimits.setData(
                                nexus.wallet.R.drawable.ic_weekly,
                                activity.getString(nexus.wallet.R.string.weekly_limit),
                                0,
                                0,
                                currency)

                            monthLimits.setData(
                                nexus.wallet.R.drawable.ic_monthly,
                                activity.getString(nexus.wallet.R.string.monthly_limit),
                                0,
                                0,
                                currency)

                            // localizedMessage can be null, and toString() still gives at least
                            // the exception class name.
                            Toast.makeText(activity, it.localizedMessage ?: it.toString(), Toast.LENGTH_SHORT).show()
                            // The observer has already terminated at this point, so disposing the
                            // bag inside close() only dismisses the sheet and empties the bag.
                            close()
                        }

                        // This runs even when the sheet is no longer showing, so errors that
                        // arrive after dismissal are still printed.
                        it.printStackTrace()
                    }
                )
        )
    }

    /**
     * Dismisses the sheet first, then disposes the pending request so no callback runs for this
     * load afterwards.
     */
    fun close() {
        bottomDialog?.dismiss()
        bag.clear()
    }

    companion object {
        /**
         * Returns a new dialog on every call, with its own view tree and disposable bag.
         */
        fun getInstance(activity: Activity): ProfileLimitsDialog {
            return ProfileLimitsDialog(activity)
        }
    }
}
