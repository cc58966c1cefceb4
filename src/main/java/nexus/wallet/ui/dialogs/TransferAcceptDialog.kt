/*
 * Shows a bottom sheet for one wallet transfer and lets the current account act on it by
 * accepting, paying, rejecting or cancelling. show() opens the sheet and fetches the latest
 * transfer. Its type and state are copied into walletInfo, and configureMainView then picks either
 * a single status button or a two-button layout with a source picker. In the two-button layout the
 * paying or receiving sources are loaded, one is chosen and validated, and fees, conversion and
 * credit amount are listed. Button taps go through cancelButton or acceptButton to an intent
 * request whose reply resolveIntent handles, possibly via WalletBrowserActivity, which calls back
 * getUpdatedIntent or intentCanceled. Async callbacks check isLive, and close() disposes the
 * subscriptions held in bag.
 */
package nexus.wallet.ui.dialogs

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Currency
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.sendIntentCancel
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Validation
import nexus.wallet.common.ValidationFailedReasons
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.ui.WalletBrowserActivity
import nexus.wallet.ui.views.AccountView
import nexus.wallet.ui.views.InfoView
import nexus.wallet.utils.Utils

/**
 * Takes the transfer as walletInfo, which loadTransfer overwrites with server values, and an
 * optional note that is shown only when it is neither null nor empty. Implements
 * WalletWebViewListener so the browser opened for an "action" intent can report back through
 * getUpdatedIntent and intentCanceled.
 */
class TransferAcceptDialog(
    val activity: Activity,
    var walletInfo: PublicMessage.MessageMedia.MediaWallet,
    var note: String? = null
) : BaseDialog(), WalletBrowserActivity.WalletWebViewListener {

    companion object {
        /**
         * Builds a fresh dialog on each call. The views are built in the constructor, but nothing
         * is shown or fetched until show().
         */
        fun getInstance(
            activity: Activity,
            wallet: PublicMessage.MessageMedia.MediaWallet,
            note: String? = null
        ): TransferAcceptDialog {
            return TransferAcceptDialog(activity, wallet, note)
        }
    }

    /**
     * The intent last passed to resolveIntent; intentCanceled reads its id and does nothing while
     * it is still null.
     */
    private var intent: nexus.wallet.common.Intent? = null
    /**
     * Set to true by both two-action paths; addProfileSources reads it to decide whether source
     * rows are tappable and carry the arrow.
     */
    var accountSelectEnabled = false
    /**
     * Whether the source list is expanded to show every row; accountSelectTapped and selectProfile
     * each flip it once per call.
     */
    var allAccountsShow = false
    /**
     * Last list from loadProfileSourceMain; accountSelectTapped resolves a tapped row back to its
     * source by matching ids against it.
     */
    private var profileSources = ArrayList<ProfileSourceObject>()
    /**
     * Shown before each request. loadTransfer and validate dismiss it in both callbacks. For
     * intent requests, resolveIntent dismisses it only for final or "action" states, so it stays
     * up while an intent is pending.
     */
    internal val progress = ViewUtils.getProgressDialog(activity)

    /**
     * Holds the Rx subscriptions; close() clears it, which disposes them so their callbacks no
     * longer run.
     */
    private val bag = CompositeDisposable()
    /**
     * Set by each action just before resolveIntent, which shows it in the "completed" alert.
     */
    var operationSuccessMessage = ""
    /**
     * Set alongside the success message; resolveIntent shows it for "rejected", "cancelled" and
     * "failed" intents.
     */
    var operationErrorMessage = ""
    /**
     * The source chosen for paying or receiving. It is null until loadProfileSourceMain finds a
     * primary or secondary one, and responseTransfer and acceptTransfer refuse to send while it is
     * null.
     */
    private var profileSource: ProfileSourceObject? = null

    /**
     * Assigned once in init; isLive reports false when it is null or not showing.
     */
    private var bottomDialog: BottomSheetDialog? = null
    private val titleTv: TextView
    internal val avatarView: ImageView
    internal val nameTv: TextView
    private val currencyTv: TextView
    /**
     * Initialized only when note is non-empty, so reading either note view otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var noteLabelTv: TextView
    private lateinit var noteTv: TextView
    private val summaryLabelTv: TextView
    private val summaryTv: TextView
    private val accountLabelTv: TextView
    private val accountsLyt: LinearLayout
    private val infoLyt: LinearLayout
    private val errorTv: TextView
    private val leftBtn: Button
    private val rightBtn: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Builds the whole view tree in code: a scroll view wrapping a header with title and close
     * button, then a centered column with avatar, name, amount, optional note, source picker, info
     * rows, error line and a button row. Everything that depends on the transfer starts hidden or
     * as a placeholder and is filled after loadTransfer.
     */
    init {
        val dp20 = Utils.dp(20f)
        val dp15 = Utils.dp(15f)
        val font2 = Theme.font

        bottomDialog = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)
        // Both the activity window and the sheet window resize for the soft keyboard, so the lower
        // content stays reachable while it is open.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val scrollView = NestedScrollView(activity).apply {
            this.background = ViewUtils.getRect(Theme.getColor("key_blockView"), dp15, dp15, 0, 0)
            // isFillViewport stretches the column to the scroll view's height when the content is
            // shorter.
            this.isFillViewport = true
        }

        val contentLyt = LinearLayout(activity).apply {
            this.orientation = LinearLayout.VERTICAL
        }
        scrollView.addView(contentLyt, ViewUtils.frameMatchMatch())

        val headLyt = FrameLayout(activity).apply {
            contentLyt.addView(this, ViewUtils.frameMatchWrap())
            this.setPadding(dp20, dp15, dp20, dp15)
            background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), dp15, dp15, 0, 0)
        }
        titleTv = TextView(activity).apply {
            headLyt.addView(this, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))
            setTypeface(font2, Typeface.BOLD)
            text = activity.getString(R.string.money_transfer)
            gravity = Gravity.CENTER
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        val closeBtn = ImageView(activity).apply {
            headLyt.addView(this, ViewUtils.frameParams(25, 25, Gravity.END))
            setImageResource(R.drawable.ic_close)
            setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
            setColorFilter(Theme.getColor("key_greyColor"))
            // The close icon goes through close(), so tapping it also disposes pending requests.
            setOnClickListener { close() }
        }
        val vertContent = LinearLayout(activity).apply {
            this.setPadding(dp20, dp20, dp20, dp20)
            this.orientation = LinearLayout.VERTICAL
            this.gravity = Gravity.CENTER_HORIZONTAL
            contentLyt.addView(this, ViewUtils.linearMatchMatch())
        }
        avatarView = ImageView(activity).apply {
            val aLp = ViewUtils.linearParams(100, 100)
            aLp.topMargin = dp15
            aLp.bottomMargin = Utils.dp(10f)
            vertContent.addView(this, aLp)
        }
        nameTv = TextView(activity).apply {
            vertContent.addView(this, ViewUtils.linearMatchWrap())
            setTypeface(font2, Typeface.BOLD)
            gravity = Gravity.CENTER
            text = ""
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        }
        currencyTv = TextView(activity).apply {
            vertContent.addView(this, ViewUtils.linearMatchWrap())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 42f)
            gravity = Gravity.CENTER
            setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
            setTypeface(Theme.font, Typeface.BOLD)
            setTextColor(Theme.getColor("key_rowTextBlack"))
            // Placeholder until configureMainView writes the formatted transfer amount.
            text = "0.00"
        }
        // Reads the constructor's note only, since init runs once; changing note afterwards does
        // not add or remove these views.
        if (!note.isNullOrEmpty()) {
            noteLabelTv = TextView(activity).apply {
                vertContent.addView(this, ViewUtils.linearMatchWrap())
                setTypeface(font2, Typeface.BOLD)
                setText(activity.getString(R.string.note))
                setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
                setTextColor(Theme.getColor("key_rowTextBlack"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            noteTv = TextView(activity).apply {
                vertContent.addView(this, ViewUtils.linearMatchWrap())
                typeface = font2
                setText(note)
                setTextColor(Theme.getColor("key_greyColor"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
        summaryLabelTv = TextView(activity).apply {
            vertContent.addView(this, ViewUtils.linearMatchWrap())
            setTypeface(font2, Typeface.BOLD)
            visibility = View.GONE
            setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
            setText(activity.getString(R.string.summary))
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        summaryTv = TextView(activity).apply {
            vertContent.addView(this, ViewUtils.linearMatchWrap())
            typeface = font2
            visibility = View.GONE
            setText("")
            setTextColor(Theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        // Its text is replaced in configureMainView with the receive or payment wording, depending
        // on transfer type.
        accountLabelTv = TextView(activity).apply {
            vertContent.addView(this, ViewUtils.linearMatchWrap())
            setTypeface(font2, Typeface.BOLD)
            visibility = View.GONE
            setPadding(0, Utils.dp(5f), 0, Utils.dp(5f))
            setText(activity.getString(R.string.transferred_from))
            setTextColor(Theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        // Holds one AccountView per source, filled by addProfileSources; hidden until
        // configureFor2Action.
        accountsLyt = LinearLayout(activity).apply {
            visibility = View.GONE
            orientation = LinearLayout.HORIZONTAL
            vertContent.addView(this, ViewUtils.linearMatchWrap())
        }
        // Fee, conversion and credit rows from addInfo; shown only in the two-action layout.
        infoLyt = LinearLayout(activity).apply {
            visibility = View.GONE
            orientation = LinearLayout.HORIZONTAL
            vertContent.addView(this, ViewUtils.linearMatchWrap())
        }
        errorTv = TextView(activity).apply {
            vertContent.addView(this, ViewUtils.linearMatchWrap())
            setTypeface(Theme.font, Typeface.BOLD)
            // INVISIBLE rather than GONE keeps the line's space reserved, so showing an error does
            // not push the buttons down.
            visibility = View.INVISIBLE
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(activity, R.color.red))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        // Button row. The two buttons share it at weight 0.5 each until configureFor1Action gives
        // the left one the full width.
        val btnsLyt = LinearLayout(activity).apply {
            this.setPadding(0, dp15, 0, Utils.dp(20f))
            this.orientation = LinearLayout.HORIZONTAL
            vertContent.addView(this, ViewUtils.linearMatchWrap())
        }
        // Left button, wired to cancelButton in configureMainView. It also serves as the only
        // button in the one-action layout.
        leftBtn = Button(activity).apply {
            isAllCaps = false
            text = activity.getString(R.string.cancel)
            visibility = View.GONE
            background = ViewUtils.getRect(
                activity.resources.getColor(R.color.red),
                Utils.dp(8f), 0, 0, Utils.dp(8f)
            )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Color.WHITE)
            setTypeface(Theme.font, Typeface.BOLD)

            val rLp = ViewUtils.linearParams(0, Utils.dp(45f), 0.5f)
            rLp.marginEnd = Utils.dp(1f)
            rLp.bottomMargin = Utils.dp(5f)
            btnsLyt.addView(this, rLp)
        }
        // Right button, wired to acceptButton; visible only after configureFor2Action.
        rightBtn = Button(activity).apply {
            isAllCaps = false
            text = activity.getString(R.string.send)
            visibility = View.GONE
            background = ViewUtils.getRect(
                Theme.getColor("key_primaryColor"),
                0, Utils.dp(8f), Utils.dp(8f), 0
            )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Color.WHITE)
            setTypeface(Theme.font, Typeface.BOLD)

            val sLp = ViewUtils.linearParams(0, Utils.dp(45f), 0.5f)
            sLp.marginStart = Utils.dp(1f)
            sLp.bottomMargin = Utils.dp(5f)
            btnsLyt.addView(this, sLp)
        }

        progressBar = ProgressBar(activity).apply {
            val pLp = ViewUtils.frameWrapWrap()
            pLp.gravity = Gravity.CENTER
            pLp.topMargin = dp15
            pLp.bottomMargin = dp15
        }


        // Sets the scroll view as the sheet content; the sheet does not appear until show().
        bottomDialog?.setContentView(scrollView, ViewUtils.frameMatchWrap())
    }

    /**
     * True only while the sheet exists and is showing. The async callbacks check it first, so a
     * reply that arrives after close() leaves the views alone.
     */
    internal val isLive: Boolean
        get() = bottomDialog != null && bottomDialog!!.isShowing

    /**
     * Fetches the latest transfer by walletInfo.id and copies type, state, parties, amount and
     * currency into walletInfo before building the layout. On failure the layout is built from the
     * walletInfo passed in, so the sheet still shows something.
     */
    private fun loadTransfer() {
        progress.show()
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller.requestGetTransfer(walletInfo.id).subscribe({
                if (isLive) {
                    progress.dismiss()
                    // Only known values are copied; an unknown type or state leaves the earlier
                    // value in walletInfo, which configureMainView then uses.
                    when (it.type) {
                        "send" -> walletInfo.type = "send"
                        "request" -> walletInfo.type = "request"
                    }
                    when (it.state) {
                        "accepted" -> walletInfo.state = "accepted"
                        "accepting" -> walletInfo.state = "accepting"
                        "accepting_failed" -> walletInfo.state = "accepting_failed"
                        "rejecting" -> walletInfo.state = "rejecting"
                        "cancelling_failed" -> walletInfo.state = "cancelling_failed"
                        "rejected" -> walletInfo.state = "rejected"
                        "requesting_failed" -> walletInfo.state = "requesting_failed"
                        "rejecting_failed" -> walletInfo.state = "rejecting_failed"
                        "sent" -> walletInfo.state = "sent"
                        "requesting" -> walletInfo.state = "requesting"
                        "sending_failed" -> walletInfo.state = "sending_failed"
                        "cancelled" -> walletInfo.state = "cancelled"
                        "requested" -> walletInfo.state = "requested"
                        "created" -> walletInfo.state = "created"
                        "cancelling" -> walletInfo.state = "cancelling"
                        "sending" -> walletInfo.state = "sending"
                    }
                    walletInfo.payee = it.payee
                    walletInfo.payer = it.payer
                    walletInfo.amount = it.amount
                    // Stored as the currency's name, which configureMainView turns back with
                    // Currency.valueOf.
                    walletInfo.currency = it.currency.name
                    configureMainView()
                }
            }, {
                if (isLive) {
                    progress.dismiss()
                    configureMainView()
                }
            })
        )
    }

    /**
     * Chooses the layout from type, state and the current account's side. Two actions appear only
     * when the current account is asked to act: a "send" in state "sent" where it is not the
     * payer, or a "request" in state "requested" where it is not the payee. Example: for type
     * "send" in state "sent" with another account as payer, the buttons read Reject and Accept and
     * receiving sources are loaded. Every other case gets configureFor1Action.
     */
    private fun configureMainView() {
        when (walletInfo.type) {
            "send" -> {
                when (walletInfo.state) {
                    "sent" -> {
                        if (walletInfo.payer == NCPCore.getInstance().currentAccount?.accountId) {
                            configureFor1Action()
                        } else {
                            // configureFor2Action already sets accountSelectEnabled; the texts set
                            // here replace the default Cancel and Send.
                            configureFor2Action()
                            accountSelectEnabled = true
                            leftBtn.text = activity.getString(R.string.reject)
                            rightBtn.text = activity.getString(R.string.accept)
                            loadProfileSourceMain()
                            accountLabelTv.text = activity.getString(R.string.account_for_receive)
                        }
                    }
                    else -> {
                        configureFor1Action()
                    }
                }
            }
            "request" -> {
                when (walletInfo.state) {
                    "requested" -> {
                        if (walletInfo.payee == NCPCore.getInstance().currentAccount?.accountId) {
                            configureFor1Action()
                        } else {
                            configureFor2Action()
                            accountSelectEnabled = true
                            leftBtn.text = activity.getString(R.string.reject)
                            rightBtn.text = activity.getString(R.string.send)
                            loadProfileSourceMain()
                            accountLabelTv.text = activity.getString(R.string.account_for_payment)
                        }
                    }
                    else -> {
                        configureFor1Action()
                    }
                }
            }
        }
        // The amount and the other party's profile are filled in every layout. Listeners are set
        // here rather than in init, and a second run replaces them.
        currencyTv.text = formattedAmount(walletInfo.amount, Currency.valueOf(walletInfo.currency))
        loadProfile()
        // In the one-action layout the single button still calls cancelButton, which does nothing
        // for states such as "accepted" whose branches are empty.
        leftBtn.setOnClickListener { cancelButton() }
        rightBtn.setOnClickListener { acceptButton() }
    }

    /**
     * Fetches the profile and then its sources in the current language. The profile result is
     * ignored and only orders the two calls, so a failing profileGet also stops the sources.
     * Errors are swallowed, leaving profileSource unchanged.
     */
    private fun loadProfileSourceMain() {
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller.profileGet()
                .flatMap { _ ->
                    getWalletKit(NCPCore.getInstance()).controller.profileGetSources(NCPCore.currentLanguage)
                }
                .subscribe({ pros ->
                    if (isLive) {
                        profileSources = ArrayList(pros)
                        // Prefer the primary source, fall back to the secondary one
                        profileSource = pros.find {
                            it.type == "primary"
                        } ?: pros.find {
                            it.type == "secondary"
                        }
                        // If neither a primary nor a secondary source exists, profileSource is now
                        // null and nothing is listed, so the action buttons will ask for a source
                        // and reload.
                        if (profileSource != null) {
                            // !! is needed because profileSource is a mutable property, so Kotlin
                            // does not smart-cast it after the null check.
                            addProfileSources(profileSource!!, profileSources)
                            validate(profileSource!!)
                        }
                    }
                }, { })
        )
    }

    /**
     * Rebuilds the source rows from scratch. Every source gets a row, but only the one matching
     * profileSource is visible, giving a collapsed list of one. Rows are tagged with the source id
     * so later taps and selections can match them.
     */
    private fun addProfileSources(
        profileSource: ProfileSourceObject,
        profileSources: ArrayList<ProfileSourceObject>
    ) {
        accountsLyt.removeAllViews()
        for (profile in profileSources) {
            val view = AccountView(activity)
            view.tag = profile.id
            view.showData(profile)
            if (profile.id == profileSource.id) {
                view.arr.visibility = View.VISIBLE
                view.visibility = View.VISIBLE
            } else {
                view.arr.visibility = View.GONE
                view.visibility = View.GONE
            }
            // When selection is off, even the selected row loses its arrow and cannot be clicked.
            if (accountSelectEnabled) {
                view.isClickable = true
                view.setOnClickListener { accountSelectTapped(view) }
            } else {
                view.isClickable = false
                view.arr.visibility = View.GONE
            }
            accountsLyt.addView(view, ViewUtils.linearMatchWrap())
        }
    }

    /**
     * Toggles the list or picks a source. When collapsed, any tap expands all rows, with the arrow
     * only on the current one. When expanded, tapping the current row collapses back to it.
     * Tapping another row does not select it at once; it validates that row, and only a successful
     * validation switches to it through selectProfile. Example: with A selected and the list
     * expanded, tapping B runs validate(B); if the server accepts B, selectProfile(B) hides A and
     * shows B.
     */
    private fun accountSelectTapped(accountView: AccountView) {
        val selectedProfile = profileSources.find {
            it.id == accountView.tag
        } ?: return
        if (allAccountsShow && selectedProfile.id != profileSource?.id) {
            validate(selectedProfile)
            return
        }
        for (i in 0 until accountsLyt.childCount) {
            val accountView = accountsLyt.getChildAt(i) as AccountView
            if (allAccountsShow) {
                if (accountView.tag != profileSource?.id) {
                    accountView.visibility = View.GONE
                    accountView.arr.visibility = View.GONE
                } else {
                    accountView.arr.visibility = View.VISIBLE
                }
            } else {
                if (accountView.tag != profileSource?.id) {
                    accountView.arr.visibility = View.GONE
                } else {
                    accountView.arr.visibility = View.VISIBLE
                }
                accountView.visibility = View.VISIBLE
            }
        }
        // Flipped after the rows are updated, so the branches above read the state from before
        // this tap.
        allAccountsShow = !allAccountsShow
    }

    /**
     * Makes profile the current source after its validation passed, and flips allAccountsShow.
     * From the expanded list this leaves only the chosen row visible, with its arrow.
     */
    private fun selectProfile(profile: ProfileSourceObject) {
        profileSource = profile
        for (i in 0 until accountsLyt.childCount) {
            val accountView = accountsLyt.getChildAt(i) as AccountView
            if (allAccountsShow) {
                if (accountView.tag != profile.id) {
                    accountView.arr.visibility = View.GONE
                    accountView.visibility = View.GONE
                } else {
                    accountView.arr.visibility = View.VISIBLE
                    accountView.visibility = View.VISIBLE
                }
            } else {
                if (accountView.tag != profile.id) {
                    accountView.arr.visibility = View.GONE
                } else {
                    accountView.arr.visibility = View.VISIBLE
                }
                accountView.visibility = View.GONE
            }
        }
        allAccountsShow = !allAccountsShow
    }

    /**
     * Lists a validation result as rows: one per fee, with the formatted amount prefixed by a
     * minus sign. If a conversion applies, the origin-to-target amounts and the rate follow, and
     * the credit amount comes last. A null result only clears the rows. Example: one fee and no
     * conversion gives two rows, the fee and the credit amount.
     */
    private fun addInfo(result: Validation?) {
        infoLyt.removeAllViews()
        if (result == null) return
        for (fee in result.fees) {
            val amount = formattedAmount(fee.amount, fee.currency)
            val label = activity.getString(R.string.fee) + ": " + fee.label
            val amountLabel = "-$amount"
            val labelColor = Theme.getColor("key_rowTextBlack")
            val valueColor = Theme.getColor("key_greyColor")
            this.infoLyt.addView(
                InfoView(activity, label, amountLabel, 16, labelColor, valueColor),
                ViewUtils.linearMatchWrap()
            )
        }
        result.conversion?.let {
            val originAmount = formattedAmount(it.originAmount, it.originCurrency)
            val amount = formattedAmount(it.amount, it.currency)
            // The rate is formatted in the target currency, not the origin one.
            val rate = formattedAmount(it.rate, it.currency)
            val converLabel = activity.getString(R.string.conversion)
            val converValue = "-$originAmount -> $amount"
            val labelColor = Theme.getColor("key_rowTextBlack")
            val valueColor = Theme.getColor("key_greyColor")
            this.infoLyt.addView(
                InfoView(activity, converLabel, converValue, 16, labelColor, valueColor),
                ViewUtils.linearMatchWrap()
            )

            val converRateLabel = activity.getString(R.string.conversion_rate)
            this.infoLyt.addView(
                InfoView(activity, converRateLabel, rate, 16, labelColor, valueColor),
                ViewUtils.linearMatchWrap()
            )
        }
        val creditAmount = formattedAmount(result.amount, result.currency)
        this.infoLyt.addView(
            InfoView(
                activity, activity.getString(R.string.credit_amount), creditAmount, 16,
                Theme.getColor("key_rowTextBlack"), Theme.getColor("key_greyColor")
            ),
            ViewUtils.linearMatchWrap()
        )
    }

    /**
     * Asks the server whether the given source can be used, then shows the costs or an error. It
     * runs only while the transfer still awaits the current account, which means state "requested"
     * or "sent" with account, payer and payee all known. For a request it checks paying from the
     * source, skipped when the current account is the payee. For a send it checks receiving into
     * the source, skipped for the payer.
     */
    private fun validate(profileSource: ProfileSourceObject) {
        if (walletInfo.state != "requested" && walletInfo.state != "sent") {
            return
        }
        // Hidden first so an error from an earlier source does not linger.
        errorTv.visibility = View.INVISIBLE
        val myAccountId = NCPCore.getInstance().currentAccount?.accountId ?: return
        val payer = walletInfo.payer ?: return
        val payee = walletInfo.payee ?: return
        when (walletInfo.type) {
            "request" -> {
                if (myAccountId != payee) {
                    progress.show()
                    val disposable = getWalletKit(NCPCore.getInstance())
                        .controller.requestValidateTransferSend(
                            walletInfo.id, walletInfo.payee ?: "",
                            walletInfo.amount, Currency.valueOf(walletInfo.currency),
                            SelectedSource(SelectedSource.ProfileSource(profileSource.id))
                        ).subscribe({
                            if (isLive) {
                                progress.dismiss()
                                // Only a source that passed becomes the selected one. The first
                                // call, from loadProfileSourceMain, passes the current source, so
                                // no reselection happens then.
                                it.transfer?.let { send ->
                                    if (profileSource.id != this.profileSource?.id) {
                                        selectProfile(profileSource)
                                    }
                                    addInfo(send.send)
                                }
                                // A reply can carry both a transfer result and a failure; each
                                // part is handled on its own.
                                it.failed?.let { failed -> showError(failed.reason) }
                            }
                        }, {
                            // An error only dismisses the progress; no message is shown and the
                            // selection stays as it was.
                            if (isLive) {
                                progress.dismiss()
                            }
                        })
                    disposable.addTo(bag)
                }
            }
            "send" -> {
                if (myAccountId != payer) {
                    progress.show()
                    val disposable = getWalletKit(NCPCore.getInstance())
                        .controller.requestValidateTransferAccept(walletInfo.id, profileSource.id)
                        .subscribe({ res ->
                            if (isLive) {
                                progress.dismiss()
                                // Same flow as the request branch, but checking acceptance into
                                // the source.
                                res.transfer?.let { accept ->
                                    if (profileSource.id != this.profileSource?.id) {
                                        selectProfile(profileSource)
                                    }
                                    addInfo(accept.accept)
                                }
                                res.failed?.let { failed -> showError(failed.reason) }
                            }
                        }, {
                            if (isLive) {
                                progress.dismiss()
                            }
                        })
                    disposable.addTo(bag)
                }
            }
        }
    }

    /**
     * Builds the error text from the first reason field set, in this order: profile limit
     * exceeded, profile suspended, then source limits. Example: a "weekly" limit with amount 500
     * shows the weekly text followed by the formatted 500.
     */
    private fun showError(reason: ValidationFailedReasons) {
        if (reason.profileLimitExceeded != null) {
            val exceeded = reason.profileLimitExceeded!!
            // An unknown period type leaves only a leading space before the amount.
            val error = when (exceeded.type) {
                "daily" -> activity.getString(R.string.daily_limit_exceeded)
                "monthly" -> activity.getString(R.string.monthly_limit_exceeded)
                "weekly" -> activity.getString(R.string.weekly_limit_exceeded)
                "yearly" -> activity.getString(R.string.yearly_limit_exceeded)
                else -> ""
            }
            errorTv.text = "$error ${formattedAmount(exceeded.amount, exceeded.currency)}"
        } else if (reason.profileSuspended != null) {
            errorTv.text = activity.getString(R.string.profile_suspended)
        } else if (reason.sourceNotWithinLimits != null || reason.profileSourceNotWithinLimits != null) {
            val sourceLimits =
                reason.sourceNotWithinLimits ?: reason.profileSourceNotWithinLimits!!
            val amount = formattedAmount(sourceLimits.amount, sourceLimits.currency)
            // An amount below the minimum shows the minimum error. Anything else shows the maximum
            // error. Example: amount 5 with min 10 gives the minimum text filled with 5 and 10.
            errorTv.text = if (sourceLimits.amount < sourceLimits.min) {
                String.format(
                    activity.getString(R.string.topup_min_error), amount,
                    formattedAmount(sourceLimits.min, sourceLimits.currency)
                )
            } else {
                String.format(
                    activity.getString(R.string.topup_max_error), amount,
                    formattedAmount(sourceLimits.max, sourceLimits.currency)
                )
            }
        }
        errorTv.visibility = View.VISIBLE
    }

    /**
     * Acts on the intent returned by any transfer action or by getUpdatedIntent. Non-final states
     * do nothing and leave the progress shown until a later update. "action" opens the wallet
     * browser with this dialog as listener. "completed" shows the success message and closes the
     * sheet once the alert is done. "rejected", "cancelled" and "failed" show the error message
     * and keep the sheet open. Other states are ignored.
     */
    internal fun resolveIntent(intent: nexus.wallet.common.Intent) {
        // Stored first so intentCanceled can cancel it while the browser is open.
        this.intent = intent
        when (intent.state) {
            "pending", "initiated", "processing", "created", "paymentSource", "confirmation" -> {

            }
            "action" -> {
                progress.dismiss()
                var url = Utils.generateIntentUrl(
                    intent.id,
                    NCPCore.getInstance().currentAccount!!.accountId
                )
                WalletBrowserActivity.getInstance(activity, url, intent.id, this)
            }
            "completed" -> {
                progress.dismiss()
                // The sheet closes from the alert's callback, so the user sees the message first.
                ViewUtils.showAlertDialog(
                    activity,
                    activity.getString(R.string.transfer),
                    operationSuccessMessage
                ) { close() }
            }
            "rejected" -> {
                progress.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(R.string.transfer),
                    operationErrorMessage
                )
            }
            "cancelled", "failed" -> {
                progress.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(R.string.transfer),
                    operationErrorMessage
                )
            }
        }
    }

    /**
     * Turns the left button into a single full-width status or action button whose label and color
     * depend on type and state. Orange marks an operation in progress, green marks accepted, and
     * grey marks a send in "requested". Red covers cancel, reject, rejected, cancelled and failed
     * states. For a "request" in "created" or "requested", the payee sees Cancel and anyone else
     * sees Reject. The right button stays hidden from init.
     */
    private fun configureFor1Action() {
        leftBtn.visibility = View.VISIBLE
        var btnLabel = 0
        var btnBgColor = Color.RED
        when (walletInfo.type) {
            "request" -> {
                when (walletInfo.state) {
                    "accepting" -> {
                        btnLabel = R.string.transfer_state_accepting
                        btnBgColor = activity.resources.getColor(R.color.orange)
                    }
                    "created" -> {
                        if (walletInfo.payee == NCPCore.getInstance().currentAccount?.accountId) {
                            btnLabel = R.string.cancel
                            btnBgColor = activity.resources.getColor(R.color.red)
                        } else {
                            btnLabel = R.string.reject
                            btnBgColor = activity.resources.getColor(R.color.red)
                        }
                    }
                    "sending" -> {
                        btnLabel = R.string.TRANSFER_STATE_SENDING
                        btnBgColor = activity.resources.getColor(R.color.orange)
                    }
                    "requesting" -> {
                        btnLabel = R.string.transfer_state_requesting
                        btnBgColor = activity.resources.getColor(R.color.orange)
                    }
                    "accepted" -> {
                        btnLabel = R.string.transfer_state_accepted
                        btnBgColor = activity.resources.getColor(R.color.green)
                    }
                    "requested" -> {
                        if (walletInfo.payee == NCPCore.getInstance().currentAccount?.accountId) {
                            btnLabel = R.string.cancel
                            btnBgColor = activity.resources.getColor(R.color.red)
                        } else {
                            btnLabel = R.string.reject
                            btnBgColor = activity.resources.getColor(R.color.red)
                        }
                    }
                    "sent" -> {
                        btnLabel = R.string.cancel
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "rejected" -> {
                        btnLabel = R.string.transfer_state_rejected
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "accepting_failed" -> {
                        btnLabel = R.string.transfer_state_accepting_failed
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "requesting_failed" -> {
                        btnLabel = R.string.transfer_state_request_failed
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "sending_failed" -> {
                        btnLabel = R.string.transfer_state_sending_failed
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "cancelled" -> {
                        btnLabel = R.string.transfer_state_canceled
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                }
            }
            "send" -> {
                when (walletInfo.state) {
                    "created" -> {
                        btnLabel = R.string.cancel
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "accepted" -> {
                        btnLabel = R.string.transfer_state_accepted
                        btnBgColor = activity.resources.getColor(R.color.green)
                    }
                    "accepting" -> {
                        btnLabel = R.string.transfer_state_accepting
                        btnBgColor = activity.resources.getColor(R.color.orange)
                    }
                    "sent" -> {
                        btnLabel = R.string.cancel
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "rejected" -> {
                        btnLabel = R.string.transfer_state_rejected
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "sending" -> {
                        btnLabel = R.string.TRANSFER_STATE_SENDING
                        btnBgColor = activity.resources.getColor(R.color.orange)
                    }
                    "requesting" -> {
                        btnLabel = R.string.transfer_state_requesting
                        btnBgColor = activity.resources.getColor(R.color.orange)
                    }
                    "accepting_failed" -> {
                        btnLabel = R.string.transfer_state_accepting_failed
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "requesting_failed" -> {
                        btnLabel = R.string.transfer_state_request_failed
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "requested" -> {
                        btnLabel = R.string.transfer_requested
                        btnBgColor = Theme.getColor("key_greyColor")
                    }
                    "cancelled" -> {
                        btnLabel = R.string.transfer_state_canceled
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                    "sending_failed" -> {
                        btnLabel = R.string.transfer_state_sending_failed
                        btnBgColor = activity.resources.getColor(R.color.red)
                    }
                }
            }
        }
        // A type/state pair without a branch above shows the raw state, because getString(0)
        // throws Resources.NotFoundException.
        leftBtn.text = if (btnLabel != 0) activity.getString(btnLabel) else walletInfo.state
        leftBtn.background = ViewUtils.getRect(
            btnBgColor,
            Utils.dp(8f)
        )
        // Replaces the weighted half-width params with full width and zero weight, so the single
        // button spans the row.
        val rLp = ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp(45f), 0f)
        rLp.bottomMargin = Utils.dp(5f)
        leftBtn.layoutParams = rLp
    }

    /**
     * Shows the source picker, info rows and both buttons; the caller sets the button texts.
     */
    private fun configureFor2Action() {
        accountLabelTv.visibility = View.VISIBLE
        accountsLyt.visibility = View.VISIBLE
        infoLyt.visibility = View.VISIBLE
        leftBtn.visibility = View.VISIBLE
        rightBtn.visibility = View.VISIBLE
        accountSelectEnabled = true
        when (walletInfo.type) {
            "send" -> {

            }
            "request" -> {

            }
        }
    }

    /**
     * Picks the other party and the title from the current account's side. Example: for a
     * "request" where the current account is the payee, the title says the transfer was requested
     * and the payer's profile is shown; anyone else sees the requested-from title and the payee.
     * Returns early when account, payer or payee is missing, leaving the title from init.
     */
    private fun loadProfile() {
        val myAccountId = NCPCore.getInstance().currentAccount?.accountId ?: return
        val payer = walletInfo.payer ?: return
        val payee = walletInfo.payee ?: return
        when (walletInfo.type) {
            "request" -> {
                val id = when (myAccountId) {
                    payee -> {
                        titleTv.text = activity.getString(R.string.transfer_requested)
                        payer
                    }
                    else -> {
                        titleTv.text = activity.getString(R.string.transfer_requested_from)
                        payee
                    }
                }
                // showProfile is a suspend function, so it runs in a coroutine on the main thread.
                CoroutineScope(Dispatchers.Main).launch { showProfile(id) }
            }
            "send" -> {
                val id = when (myAccountId) {
                    payer -> {
                        titleTv.text = activity.getString(R.string.transfer_sent)
                        payee
                    }
                    else -> {
                        titleTv.text = activity.getString(R.string.transfer_received_from)
                        payer
                    }
                }
                CoroutineScope(Dispatchers.Main).launch { showProfile(id) }
            }
        }
    }

    // Shows the name and avatar of the other party of the transfer
    private suspend fun showProfile(accountId: String) {
        // An unknown account shows the generic user name and an empty avatar.
        loadProfileAccount(this, accountId)
    }

    /**
     * Expands the sheet fully and skips the collapsed step, then loads the transfer. Loading comes
     * after bottomDialog.show() because its callbacks do nothing unless isLive.
     */
    public override fun show() {
        super.show()
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.behavior?.skipCollapsed = true
        bottomDialog?.show()
        val window = bottomDialog?.window
        window?.navigationBarColor = Theme.getColor("key_whiteBackground")
        loadTransfer()
    }

    /**
     * Listener callback. It shows progress and waits one second on the main thread before fetching
     * the intent. It then hands the intent to resolveIntent, which may open the browser again for
     * another "action" state.
     */
    override fun getUpdatedIntent(intentId: String) {
        progress.show()
        Handler(Looper.getMainLooper()).postDelayed({
            bag.add(
                getWalletKit(NCPCore.getInstance())
                    .controller
                    .requestIntentGet(intentId)
                    .subscribe({
                        if (isLive) {
                            resolveIntent(it)
                        }
                    }, {
                        if (isLive) {
                            progress.dismiss()
                        }
                    })
            )
        }, 1000)
    }

    /**
     * Listener callback; sends a cancel for the stored intent, and does nothing when no intent has
     * been resolved yet.
     */
    override fun intentCanceled() {
        intent?.id?.let {
            getWalletKit(NCPCore.getInstance()).controller.sendIntentCancel(it)
        }
    }

    /**
     * Cancels the transfer. cancelButton calls it for the payee of a request or the payer of a
     * send. The messages are set before resolveIntent so its final dialogs use the cancel wording.
     */
    private fun cancelTransfer() {
        progress.show()
        val disposable = getWalletKit(NCPCore.getInstance()).controller
            .requestIntentTransferCancel(walletInfo.id)
            .subscribe({
                if (isLive) {
                    operationErrorMessage = activity.getString(R.string.transfer_cancel_error)
                    operationSuccessMessage = activity.getString(R.string.transfer_cancel_success)
                    resolveIntent(it)
                }
            }, {
                if (isLive) {
                    progress.dismiss()
                    ViewUtils.showErrorDialog(
                        activity,
                        activity.getString(R.string.transfer),
                        activity.getString(R.string.transfer_cancel_error)
                    )
                }
            })
        disposable.addTo(bag)
    }

    /**
     * Rejects the transfer from the side that was asked, which is the payer of a request or the
     * payee of a send. Same flow as cancelTransfer, with reject messages.
     */
    private fun rejectTransfer() {
        progress.show()
        val disposable = getWalletKit(NCPCore.getInstance()).controller
            .requestIntentTransferReject(walletInfo.id)
            .subscribe({
                if (isLive) {
                    operationErrorMessage = activity.getString(R.string.transfer_reject_error)
                    operationSuccessMessage = activity.getString(R.string.transfer_reject_success)
                    resolveIntent(it)
                }
            }, {
                if (isLive) {
                    progress.dismiss()
                    ViewUtils.showErrorDialog(
                        activity,
                        activity.getString(R.string.transfer),
                        activity.getString(R.string.transfer_reject_error)
                    )
                }
            })
        disposable.addTo(bag)
    }

    /**
     * Pays a request from the selected source. Without a source it reloads the sources, tells the
     * user to pick one and returns, so the user must tap again. The source is copied into a local
     * value so the same one is used throughout the request.
     */
    private fun responseTransfer() {
        if (profileSource == null) {
            loadProfileSourceMain()
            ViewUtils.showErrorDialog(
                activity,
                activity.getString(R.string.transfer),
                activity.getString(R.string.select_profile_for_response)
            )
            return
        }
        val currentProfileSource = profileSource!!
        progress.show()
        bag.add(
            getWalletKit(NCPCore.getInstance())
                .controller
                .requestIntentTransferSend(
                    walletInfo.id,
                    walletInfo.payee ?: "",
                    walletInfo.amount,
                    Currency.valueOf(walletInfo.currency),
                    SelectedSource(SelectedSource.ProfileSource(currentProfileSource.id))
                )
                .subscribe({
                    if (isLive) {
                        operationErrorMessage =
                            activity.getString(R.string.transfer_response_error)
                        operationSuccessMessage =
                            activity.getString(R.string.transfer_response_success)
                        resolveIntent(it)
                    }
                }, {
                    progress.dismiss()
                    ViewUtils.showErrorDialog(
                        activity,
                        activity.getString(R.string.transfer),
                        activity.getString(R.string.transfer_response_error)
                    )
                })
        )
    }

    /**
     * Accepts a sent transfer into the selected source; same guard and flow as responseTransfer,
     * with accept messages.
     */
    private fun acceptTransfer() {
        if (profileSource == null) {
            loadProfileSourceMain()
            ViewUtils.showErrorDialog(
                activity,
                activity.getString(R.string.transfer),
                activity.getString(R.string.select_account_for_accept)
            )
            return
        }
        val currentProfileSource = profileSource!!
        progress.show()
        bag.add(
            getWalletKit(NCPCore.getInstance())
                .controller
                .requestIntentTransferAccept(walletInfo.id, currentProfileSource.id)
                .subscribe({
                    if (isLive) {
                        operationErrorMessage = activity.getString(R.string.transfer_accept_error)
                        operationSuccessMessage =
                            activity.getString(R.string.transfer_accept_success)
                        resolveIntent(it)
                    }
                }, {
                    if (isLive) {
                        progress.dismiss()
                        ViewUtils.showErrorDialog(
                            activity,
                            activity.getString(R.string.transfer),
                            activity.getString(R.string.transfer_accept_error)
                        )
                    }
                })
        )
    }

    /**
     * Routes the left button by type, state and side. For a request, the payer rejects and the
     * other side cancels. For a send, the payer cancels and the other side rejects. Example: a
     * send in "sent" viewed by the payee calls rejectTransfer. States with empty branches, and
     * states not listed such as "rejected" or "cancelled", do nothing.
     */
    private fun cancelButton() {
        when (walletInfo.type) {
            "request" -> {
                when (walletInfo.state) {
                    "created", "requesting", "requested" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payer) {
                            rejectTransfer()
                        } else {
                            cancelTransfer()
                        }
                    }
                    "requesting_failed", "rejecting_failed", "cancelling_failed", "accepting_failed" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payer) {
                            rejectTransfer()
                        } else {
                            cancelTransfer()
                        }
                    }
                    "accepting" -> {

                    }
                    "accepted" -> {

                    }
                }
            }
            "send" -> {
                when (walletInfo.state) {
                    "rejecting" -> {

                    }
                    "rejecting_failed", "cancelling_failed", "accepting_failed" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payer) {
                            cancelTransfer()
                        } else {
                            rejectTransfer()
                        }
                    }
                    "sending", "created", "sending_failed", "sent" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payer) {
                            cancelTransfer()
                        } else {
                            rejectTransfer()
                        }
                    }
                    "accepting" -> {

                    }
                    "accepted" -> {

                    }
                }
            }
        }
    }

    /**
     * Routes the right button. Only the payer of a request pays via responseTransfer, in
     * "requested" and two failed states. Only the payee of a send accepts via acceptTransfer, in
     * "sent" and the same failed states. Other combinations do nothing.
     */
    private fun acceptButton() {
        when (walletInfo.type) {
            "request" -> {
                when (walletInfo.state) {
                    "requested" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payer) {
                            responseTransfer()
                        }
                    }
                    "rejecting_failed", "accepting_failed" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payer) {
                            responseTransfer()
                        }
                    }
                    "accepting" -> {

                    }
                    "accepted" -> {

                    }
                }
            }
            "send" -> {
                when (walletInfo.state) {
                    "sent" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payee) {
                            acceptTransfer()
                        }
                    }
                    "rejecting_failed", "accepting_failed" -> {
                        if (NCPCore.getInstance().currentAccount?.accountId == walletInfo.payee) {
                            acceptTransfer()
                        }
                    }
                    "accepting" -> {

                    }
                    "accepted" -> {

                    }
                }
            }
        }
    }

    /**
     * Dismisses the sheet first, so isLive turns false, then disposes the subscriptions. The
     * cleared bag still accepts new subscriptions if the dialog is shown again.
     */
    fun close() {
        bottomDialog?.dismiss()
        bag.clear()
    }
}
