/*
 * Builds a bottom-sheet picker that lists the user's profile accounts and, when paying, extra
 * payment sources, then reports the tapped item to a callback supplied by the caller. The
 * constructor builds the whole view tree once. show() stores the callback, opens the sheet and
 * starts two Rx requests that fill profileSources and sources. Each response calls reloadViews,
 * which rebuilds both card lists from those fields, but only while the sheet is showing. Tapping a
 * card calls the callback with exactly one non-null argument and then close(), which dismisses the
 * sheet and disposes the subscriptions.
 */
package nexus.wallet.ui.dialogs

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.getWalletKit
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.views.AccountCardView
import nexus.wallet.utils.Utils

/**
 * ignoreProfileSource is left out of both lists: by id among profile accounts, and by its sourceId
 * among additional sources.
 */
class SelectSourceDialog(
    val activity: Activity,
    var type: SelectionType,
    var ignoreProfileSource: ProfileSourceObject? = null
) : BaseDialog() {
    companion object {
        /**
         * Always builds a fresh dialog; nothing is cached between calls.
         */
        fun getInstance(activity: Activity, type: SelectionType, ignoreProfileSource: ProfileSourceObject? = null): SelectSourceDialog =
            SelectSourceDialog(activity, type, ignoreProfileSource)
    }

    /**
     * Assigned in show; profile cards pass (account, null) and source cards pass (null, pair).
     */
    private var completion: ((ProfileSourceObject?, Pair<Source, Descriptions>?) -> Unit)? = null

    /**
     * Filled with addAll when the profile request succeeds; reloadViews only reads it.
     */
    private val profileSources = ArrayList<ProfileSourceObject>()
    /**
     * Replaced as a whole by loadSources; for forTopup no request is made, so it stays empty and
     * that section stays hidden.
     */
    private var sources: List<Pair<Source, Descriptions>> = listOf()

    /**
     * Holds both load subscriptions so close() can dispose any request still pending.
     */
    private val bag = CompositeDisposable()
    private var bottomDialog: BottomSheetDialog? = BottomSheetDialog(activity, R.style.SheetDialog)

    /**
     * Assigned in init; reloadViews needs all four, so it must not run before construction
     * finishes.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var profileSourcesLyt: LinearLayout
    private lateinit var additionalTv: TextView
    private lateinit var sourcesLyt: LinearLayout

    init {
        // Resize mode is set on both the host activity window and the sheet window.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val paddingHorizontal = Utils.dp(15F)
        val paddingVertical = Utils.dp(20F)

        val font = Theme.font_2

        val scroll = NestedScrollView(activity).apply {
            background = ViewUtils.getRect(Theme.getColor("key_blockView"), paddingHorizontal, paddingHorizontal, 0, 0)
            // Lets the content stretch to the scroll view's height even when the lists are short.
            isFillViewport = true
        }

        val contentLyt = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            scroll.addView(this, ViewUtils.frameMatchMatch())
        }

        FrameLayout(activity).apply {
            contentLyt.addView(this, ViewUtils.frameMatchWrap())
            setPadding(paddingVertical, paddingHorizontal, paddingVertical, paddingHorizontal)
            background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), paddingHorizontal, paddingHorizontal, 0, 0)

            TextView(context).apply {
                addView(this, ViewUtils.frameWrapWrap(Gravity.CENTER))
                setTypeface(font, Typeface.BOLD)
                // Only forPay gets the payment-method title; forTopup falls through to the deposit
                // title.
                text = activity.getString(if (type == SelectionType.forPay) nexus.wallet.R.string.select_payment_method else nexus.wallet.R.string.choose_account_deposit)
                setTextColor(Theme.getColor("key_rowTextBlack"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            }

            ImageView(activity).apply {
                addView(this, ViewUtils.frameParams(25, 25, Gravity.END))
                setImageResource(nexus.wallet.R.drawable.ic_close)
                setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
                setColorFilter(Theme.getColor("key_greyColor"))
            }.setOnClickListener { close() }
        }

        LinearLayout(activity).apply vertContent@{
            setPadding(paddingVertical, paddingVertical, paddingVertical, paddingVertical)
            // Animates the spinner disappearing and the cards being inserted when reloadViews
            // runs.
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            contentLyt.addView(this, ViewUtils.linearMatchMatch())

            // Stays visible until the first reloadViews call, from either a success or an error.
            progressBar = ProgressBar(activity).apply {
                addView(this, ViewUtils.linearWrapWrap().apply {
                    gravity = Gravity.CENTER
                    setMargins(Theme.dp(20F), Theme.dp(20F), Theme.dp(20F), Theme.dp(20F))
                })
            }

            TextView(activity).apply {
                addView(this, ViewUtils.linearMatchWrap())
                setTextColor(Theme.getColor("key_rowTextBlack"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                setPadding(0, 0, 0, Utils.dp(10f))
                typeface = Theme.font_2
                text = activity.getString(nexus.wallet.R.string.your_accounts)
            }

            profileSourcesLyt = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                this@vertContent.addView(this, ViewUtils.linearMatchWrap())
            }

            // Hidden until reloadViews finds at least one additional source.
            additionalTv = TextView(activity).apply {
                addView(this, ViewUtils.linearMatchWrap())
                visibility = View.GONE
                setTextColor(Theme.getColor("key_rowTextBlack"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                setPadding(0, 0, 0, Utils.dp(10f))
                typeface = Theme.font_2
                text = activity.getString(nexus.wallet.R.string.additional_methods)
            }

            sourcesLyt = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                this@vertContent.addView(this, ViewUtils.linearMatchWrap())
            }
        }

        // The height is set to the full display height, so with STATE_EXPANDED the sheet opens at
        // full size.
        bottomDialog?.setContentView(scroll, ViewUtils.frameNoDp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.displaySize(activity).y, Gravity.NO_GRAVITY))
    }

    /**
     * forTopup keeps accounts whose capabilities include "credit"; forPay keeps those with
     * "charge" or "debit". For example, an account with only ["debit"] is listed for paying but
     * dropped for a top-up.
     */
    private fun loadProfileSources() {
        val filterID = ignoreProfileSource?.id
        bag.add(getWalletKit(NCPCore.getInstance()).controller
            .profileGetSources(NCPCore.currentLanguage)
            .subscribe({ accounts ->
                // Удаляем все не подходящие аккаунты
                profileSources.addAll(if (type == SelectionType.forTopup)
                        accounts.filter { it.id != filterID && it.source.capabilities.contains("credit") }
                    else
                        accounts.filter { it.id != filterID && (it.source.capabilities.contains("charge") || it.source.capabilities.contains("debit")) })
                reloadViews()
            }, {
                Log.e("TAG", "onError: ${it.message}")
                // On failure reloadViews still runs so the spinner hides, and the toast falls back
                // to toString() when the error has no message.
                activity.runOnUiThread {
                    reloadViews()
                    Toast.makeText(activity, it.message ?: it.toString(), Toast.LENGTH_SHORT).show()
                }
            }))
    }

    /**
     * Only forPay asks for extra sources. The filter drops the applePay and googlePay types, the
     * source tied to ignoreProfileSource, and any source without "charge" or "debit". On error the
     * stack trace is printed and sources stays empty.
     */
    private fun loadSources() {
        if (type == SelectionType.forPay) {
            bag.add(getWalletKit(NCPCore.getInstance()).controller
                .requestSourceGetAll(NCPCore.currentLanguage)
                .subscribe({
                    sources = it.filter { pair ->
                        val source = pair.first
                        source.type != "applePay" && source.type != "googlePay" && source.id != ignoreProfileSource?.sourceId
                            && (source.capabilities.contains("charge") || source.capabilities.contains("debit"))
                    }
                    activity.runOnUiThread{
                        reloadViews()
                    }
                }, { it.printStackTrace() }))
        }
    }

    /**
     * Does nothing once the sheet is dismissed. Both lists are cleared before they are rebuilt, so
     * running once per request adds no duplicate cards. Whichever response arrives second renders
     * both lists.
     */
    private fun reloadViews() {
        if (bottomDialog?.isShowing == true) {
            progressBar.visibility = View.GONE

            profileSourcesLyt.removeAllViews()
            profileSources.forEach { profileSource ->
                AccountCardView(activity).apply {
                    profileSourcesLyt.addView(this, ViewUtils.linearMatchWrap().apply {
                        bottomMargin = Utils.dp(10F)
                    })
                    showData(profileSource)
                    setOnClickListener {
                        completion?.invoke(profileSource, null)
                        close()
                    }
                }
            }

            sourcesLyt.removeAllViews()
            // With no sources, the "additional methods" header is hidden so no empty section
            // shows.
            if (sources.isEmpty()) {
                additionalTv.visibility = View.GONE
            } else {
                additionalTv.visibility = View.VISIBLE
                sources.forEach { source ->
                    AccountCardView(activity).apply {
                        sourcesLyt.addView(this, ViewUtils.linearMatchWrap().apply {
                            bottomMargin = Utils.dp(10F)
                        })
                        showData(source.first, source.second)
                        setOnClickListener {
                            completion?.invoke(null, source)
                            close()
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The behavior is configured before the sheet is shown, the navigation bar
     * color is set after show() creates the window, and loading starts last so the isShowing check
     * in reloadViews passes when results arrive.
     */
    fun show(completion: (ProfileSourceObject?, Pair<Source, Descriptions>?) -> Unit) {
        super.show()
        this.completion = completion
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        // Dragging down dismisses the sheet instead of leaving it at the peek height.
        bottomDialog?.behavior?.skipCollapsed = true
        bottomDialog?.show()
        bottomDialog?.window?.navigationBarColor = Theme.getColor("key_whiteBackground")
        loadProfileSources()
        loadSources()
    }

    /**
     * clear() disposes pending requests, so a late response cannot touch the dismissed views, and
     * the bag stays usable afterwards.
     */
    fun close() {
        bottomDialog?.dismiss()
        bag.clear()
    }

    /**
     * The type decides the title, which capabilities qualify a profile account, and whether
     * additional sources are loaded.
     */
    enum class SelectionType {
        forTopup,
        forPay
    }
}
