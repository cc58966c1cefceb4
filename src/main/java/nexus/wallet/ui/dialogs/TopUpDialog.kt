/*
 * Runs a top-up of the user's main wallet account in a bottom sheet, in two steps. First the user
 * types an amount on an in-sheet keypad, checked against source limits. Then the user picks a
 * pay-from source, and a server validation shows the fees and the total credit. Continue then
 * requests a top-up intent, and resolveIntent acts on its state: it opens a WebView for "action",
 * refreshes balances and opens the transaction on "completed", or shows a message. Views and async
 * callbacks share mainProfileSource, the pay choice and its limit, and selectedCurrency. Every Rx
 * subscription sits in one disposable bag, and the caller must construct the dialog and then call
 * show so the profile sources load.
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
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.core.NCPCore
import nexus.core.util.Currency
import nexus.core.util.FieldKey
import nexus.core.util.Logger
import nexus.core.util.decimalValue
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.lasTopUpSourceId
import nexus.wallet.getWalletKit
import nexus.wallet.sendIntentCancel
import nexus.wallet.common.Amount
import nexus.wallet.common.Intent
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Source
import nexus.wallet.common.ValidationFailedReasons
import nexus.wallet.methods.validate.ValidateProfileSourceTopup
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import nexus.wallet.ui.views.AccountCardView
import nexus.wallet.ui.views.CurrencyEditText
import nexus.wallet.ui.views.FeeView
import nexus.wallet.ui.views.NumbersLayout
import nexus.wallet.utils.Utils
import nexus.wallet.utils.equalsDelta
import nexus.wallet.utils.intValue
import nexus.billing.ui.isCoreConnected

/**
 * Builds the whole sheet eagerly in init, so a new instance is needed per use; the activity is
 * used as context, for strings, and for the isLive lifetime check.
 */
class TopUpDialog(private val activity: Activity) : BaseDialog() {

    /**
     * Created inside a coroutine after init, so it is null for a moment. Its visibility is also
     * the flag that tells the close button and back handling that the web step is active.
     */
    var webView: WebView? = null
    /**
     * Last intent returned by the server; back handling reads its id to send a cancel when the
     * user leaves the web step.
     */
    var intentObject: Intent? = null
    /**
     * Set to true in resolveIntent when an intent reaches the "action" state and the web page
     * takes over; it is public so code outside this class can read it.
     */
    var intentNotCompeted = false
    /**
     * Shared by validation, intent creation, intent polling and balance refresh; each result path
     * dismisses it, and close dismisses it too.
     */
    lateinit var progressDialog: AlertDialog
    /**
     * Holds every Rx subscription started here; close clears it, which disposes pending requests
     * while leaving the bag usable.
     */
    private val bag = CompositeDisposable()

    private var bottomDialog: BottomSheetDialog? = null
    /**
     * Holds both native steps; it is hidden while the WebView is shown and restored by back
     * handling.
     */
    lateinit var vertContent: LinearLayout
    /**
     * Acts as a reload button while the web step is visible and as a close button otherwise, with
     * the icon swapped to match.
     */
    lateinit var closeBtn: ImageView
    /**
     * Step one container; its visibility tells the continue button and back handling which step
     * the user is on.
     */
    private lateinit var amountLyt: LinearLayout
    lateinit var amountEdt: CurrencyEditText
    private lateinit var currencyTv: TextView
    private lateinit var errorTv: TextView
    /**
     * Step two container with the pay-from card, the target card and the fee rows; it starts GONE.
     */
    private lateinit var selectSourceLyt: LinearLayout
    lateinit var fromView: AccountCardView
    /**
     * Shows the server's validation failure reasons; setValidateInfo hides it before each rebuild.
     */
    private lateinit var serverErrorTv: TextView
    private lateinit var toView: AccountCardView
    /**
     * Emptied and refilled by setValidateInfo on every validation.
     */
    private lateinit var feeLyt: LinearLayout
    private lateinit var continueBtn: Button

    /**
     * Currency for the amount sent to the server; it is set from the main profile source, and USD
     * is used while it is null.
     */
    private var selectedCurrency:Currency? = null

    /**
     * The account being credited: a primary profile source if one exists, else a secondary one.
     * Several request builders use it with !!, so validation and intent creation need it set.
     */
    private var mainProfileSource:ProfileSourceObject? = null
    /**
     * Only one of this and sourceForPay is set at a time; the picker and selectLastSelectedSource
     * clear the other before setting one.
     */
    private var profileSourceForPay: ProfileSourceObject? = null
    private var sourceForPay: Source? = null
    /**
     * Limits of the chosen pay source for the main currency; a new choice without a matching
     * currency entry leaves the previous value in place.
     */
    private var limit: Source.SourceLimitations? = null

    init {
        progressDialog = ViewUtils.getProgressDialog(activity)
        val p10 = Utils.dp(10.0f)
        val p15 = Utils.dp(15.0f)
        val p20 = Utils.dp(20.0f)
        val font = Theme.font_2
        bottomDialog = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)
        // Both the activity window and the sheet window are set to resize, so the soft keyboard,
        // for example in the web page form, shrinks the content instead of covering it.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val scroll = NestedScrollView(activity)
        // Only the two top corners get the 15 dp radius, matching the header background.
        scroll.background = ViewUtils.getRect(Theme.getColor("key_blockView"), p15, p15, 0, 0)
        scroll.isFillViewport = true
        val contentLyt = LinearLayout(activity)
        contentLyt.orientation = LinearLayout.VERTICAL
        // fillViewport lets the content stretch to the scroll view's full height even when it is
        // shorter.
        scroll.addView(contentLyt, ViewUtils.frameMatchMatch())

        val headLyt = FrameLayout(activity)
        contentLyt.addView(headLyt, ViewUtils.frameMatchWrap())
        headLyt.setPadding(p20, p15, p20, p15)
        headLyt.background = ViewUtils.getRect(Theme.getColor("key_DialogHead"), p15, p15, 0, 0)
        val tvTitle = TextView(activity)
        headLyt.addView(tvTitle, ViewUtils.frameWrapWrap(Gravity.CENTER))
        tvTitle.setTypeface(font, Typeface.BOLD)
        tvTitle.text = activity.getString(R.string.topup_account)
        tvTitle.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        vertContent = LinearLayout(activity)
        closeBtn = ImageView(activity)
        headLyt.addView(
            closeBtn,
            ViewUtils.frameParams(25, 25, Gravity.END)
        )
        closeBtn.setImageResource(R.drawable.ic_close)
        closeBtn.setBackgroundResource(nexus.appui.utils.ViewUtils.selectableBorderlessId(activity))
        closeBtn.setColorFilter(Theme.getColor("key_greyColor"))
        // While the web step is visible this reloads the page instead of closing, so an
        // in-progress intent is not abandoned by a tap.
        closeBtn.setOnClickListener {
            if (webView?.visibility == View.VISIBLE)
                webView?.reload()
            else
                close()
        }
        // Dispatchers.Main posts the block rather than running it inline, so the WebView is
        // appended to contentLyt after vertContent has been added.
        val cor = CoroutineScope(Dispatchers.Main)
        cor.launch {
            try {
                webView = WebView(activity)
                webView?.visibility = View.GONE
                webView?.webChromeClient = WebChromeClient()
                webView?.webViewClient = TopUpWebViewClient(this@TopUpDialog)
                webView?.clearCache(true)
                webView?.clearHistory()
                webView?.settings?.javaScriptEnabled = true
                webView?.isHorizontalScrollBarEnabled = false
                // The WebView height is the display height minus Theme.dp(55f) for the header; for
                // a 2000 px tall display where that dp value is 165 px, the page gets 1835 px.
                val os = ViewUtils.displaySize(activity).y - Theme.dp(55f)
                contentLyt.addView(webView!!, ViewUtils.linearParams(-1, os, 0f))
            } catch (ex: Exception) {
                Logger.log("TopUpDialog", ex, true)
            }
        }

        vertContent.setPadding(p20, p20, p20, p20)
        vertContent.orientation = LinearLayout.VERTICAL
        vertContent.gravity = Gravity.CENTER_HORIZONTAL
        contentLyt.addView(vertContent, ViewUtils.linearMatchMatch())

        amountLyt = LinearLayout(activity)
        amountLyt.orientation = LinearLayout.VERTICAL
        amountLyt.gravity = Gravity.CENTER_HORIZONTAL
        vertContent.addView(amountLyt, ViewUtils.linearMatchWrap())
        amountEdt = CurrencyEditText(activity)
        amountLyt.addView(amountEdt, ViewUtils.linearMatchWrap())
        amountEdt.setBackgroundColor(Color.TRANSPARENT)
        amountEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        amountEdt.gravity = Gravity.CENTER
        // The system keyboard is kept off this field; digits come from the NumbersLayout keypad,
        // which is given amountEdt below.
        amountEdt.isFocusableInTouchMode = false
        amountEdt.setTypeface(Theme.font_2, Typeface.BOLD)
        // USD is a placeholder until loadProfileSources sets the main account's currency.
        amountEdt.setCurrency(Currency.USD)
        amountEdt.setText("0")
        currencyTv = TextView(activity)
        amountLyt.addView(currencyTv, ViewUtils.linearWrapWrap())
        currencyTv.setTypeface(font, Typeface.BOLD)
        currencyTv.setPadding(Utils.dp(10f), Utils.dp(1f), Utils.dp(10f), Utils.dp(3f))
        currencyTv.setTextColor(Theme.getColor("key_greyColor"))
        currencyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        currencyTv.background =
            ViewUtils.getRect(Theme.addTrans(Theme.getColor("key_greyColor"), 50), Utils.dp(15f))
        currencyTv.setOnClickListener {
        }

        errorTv = TextView(activity)
        amountLyt.addView(errorTv, ViewUtils.linearMatchWrap())
        errorTv.setTypeface(font, Typeface.BOLD)
        // INVISIBLE rather than GONE keeps the row's space reserved, so the keypad below does not
        // jump when a limit message appears.
        errorTv.visibility = View.INVISIBLE
        errorTv.gravity = Gravity.CENTER
        errorTv.setPadding(0, Utils.dp(10f), 0, Utils.dp(5f))
        errorTv.setTextColor(ContextCompat.getColor(activity, R.color.red))
        errorTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val dialPadView = NumbersLayout(activity, amountEdt)
        dialPadView.setPadding(0, Theme.dp(5f), 0, Theme.dp(5f))
        amountLyt.addView(dialPadView, ViewUtils.linearMatchWrap())

        selectSourceLyt = LinearLayout(activity)
        selectSourceLyt.orientation = LinearLayout.VERTICAL
        // Step two stays hidden until continue is pressed with a valid amount.
        selectSourceLyt.visibility = View.GONE
        vertContent.addView(selectSourceLyt, ViewUtils.linearMatchWrap())


        val fromTv = TextView(activity)
        selectSourceLyt.addView(fromTv, ViewUtils.linearWrapWrap())
        fromTv.setTypeface(font, Typeface.BOLD)
        fromTv.setPadding(0, 0, 0, Utils.dp(3f))
        fromTv.text = activity.getString(R.string.pay_from)
        fromTv.setTextColor(Theme.getColor("key_primaryColor"))
        fromTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        fromView = AccountCardView(activity)
        fromView.logoView.setImageResource(R.drawable.ic_tamos)
        fromView.nameTv.text = activity.getString(R.string.select_payment_method)
        fromView.balanceTv.visibility = View.GONE
        fromView.arr.visibility = View.VISIBLE
        selectSourceLyt.addView(fromView, ViewUtils.linearMatchWrap())
        // The picker is given mainProfileSource, presumably so it can leave the target account
        // out. Its callback is ignored once the sheet is gone or the activity is finishing.
        fromView.setDebounceClickListener {
            SelectSourceDialog.getInstance(
                activity,
                SelectSourceDialog.SelectionType.forPay,
                mainProfileSource
            ).show { profile, source ->
                if (isLive()) {
                    // One pay choice at a time: a profile source clears the raw source and the
                    // other way round.
                    if (profile != null) {
                        setSourceForPay(null)
                        setProfileSourceForPay(profile)
                        fromView.showData(profile)
                    } else if (source != null) {
                        setProfileSourceForPay(null)
                        setSourceForPay(source.first)
                        fromView.showData(source.first, source.second)
                    }
                    // The fee and limits depend on the source, so a new choice triggers a fresh
                    // server validation for the current amount.
                    amountEdt.amountAsDouble?.let { validateSum(it) }
                }
            }
        }
        serverErrorTv = TextView(activity)
        selectSourceLyt.addView(serverErrorTv, ViewUtils.linearMatchWrap())
        serverErrorTv.setTypeface(font, Typeface.BOLD)
        serverErrorTv.visibility = View.GONE
        serverErrorTv.setTextColor(ContextCompat.getColor(activity, R.color.red))
        serverErrorTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val toTv = TextView(activity)
        selectSourceLyt.addView(toTv, ViewUtils.linearWrapWrap())
        toTv.setTypeface(font, Typeface.BOLD)
        toTv.setPadding(0, Utils.dp(5f), 0, Utils.dp(3f))
        toTv.text = activity.getString(R.string.to)
        toTv.setTextColor(Theme.getColor("key_primaryColor"))
        toTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        toView = AccountCardView(activity)
        toView.logoView.setImageResource(R.drawable.ic_tamos)
        selectSourceLyt.addView(toView, ViewUtils.linearMatchWrap())
        feeLyt = LinearLayout(activity)
        feeLyt.orientation = LinearLayout.VERTICAL
        feeLyt.setPadding(0, p10, 0, 0)
        selectSourceLyt.addView(feeLyt, ViewUtils.linearMatchWrap())

        continueBtn = Button(activity)
        continueBtn.isAllCaps = false
        continueBtn.text = activity.getString(R.string.continuee)
        continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        continueBtn.setTextColor(Color.WHITE)
        continueBtn.setTypeface(Theme.font_2, Typeface.BOLD)
        // Continue starts disabled; checkMinAmount enables it once an amount passes the limits.
        activeContinue(false)
        val params = ViewUtils.linearMatchWrap()
        params.setMargins(0, Utils.dp(20f), 0, Utils.dp(10F))
        vertContent.addView(continueBtn, params)
        // Continue is a two-step action. From step one it switches to step two and validates; from
        // step two it creates the intent. Nothing happens while the core is not connected.
        continueBtn.setOnClickListener {
            if (!isCoreConnected(activity))
                return@setOnClickListener
            if (amountLyt.visibility == View.VISIBLE) {
                ViewUtils.hideKeyboard(activity)
                amountLyt.visibility = View.GONE
                selectSourceLyt.visibility = View.VISIBLE
                // While step two or the web flow is active, outside taps and swipes cannot dismiss
                // the sheet; back handling restores cancelability when returning to step one.
                bottomDialog?.setCancelable(false)
                amountEdt.amountAsDouble?.let { validateSum(it) }
            } else if (selectSourceLyt.visibility == View.VISIBLE)
                createTopUpIntent()
        }

        amountEdt.setListener(object : CurrencyEditText.AmountChangeListener {
            override fun amountChanged(text: String) {
                // Runs on every edit, so the error text and the continue state always follow the
                // typed value; an unparsable amount counts as 0.
                checkMinAmount(amountEdt.amountAsDouble ?: 0.0)
            }
        })
        bottomDialog?.setContentView(scroll, ViewUtils.frameMatchWrap())

        // Back goes down one level at a time: web page to native step, step two to step one, and
        // only from step one closes the sheet.
        bottomDialog?.onBackPressedDispatcher?.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView?.visibility == View.VISIBLE){
                    vertContent.visibility = View.VISIBLE
                    webView?.visibility = View.GONE
                    closeBtn.setImageResource(R.drawable.ic_close)
                    intentObject?.let { i ->
                        i.id?.let {
                            // Leaving the web page cancels the intent on the server by id; nothing
                            // is sent when no intent or id is present.
                            getWalletKit(NCPCore.getInstance()).controller.sendIntentCancel(it)
                        }
                    }
                }else if (selectSourceLyt.visibility == View.VISIBLE) {
                    amountLyt.visibility = View.VISIBLE
                    selectSourceLyt.visibility = View.GONE
                    // Going back re-runs the limit check because step two's validation may have
                    // disabled continue, and step one must show its own state again.
                    checkMinAmount(amountEdt.amountAsDouble ?: 0.0)
                    serverErrorTv.visibility = View.GONE
                    // Old fee rows are removed so a stale breakdown does not show when step two is
                    // opened again.
                    feeLyt.removeAllViews()
                    bottomDialog?.setCancelable(true)
                } else
                    close()
            }
        })

    }

    /**
     * Used inside Rx callbacks and runOnUiThread blocks to reach the activity.
     */
    fun getActivity(): Activity {
        return activity
    }

    /**
     * Looks up the limit entry for the main account's currency, or USD when no main account is
     * loaded. A null value, or a source without that currency, keeps the previous limit.
     */
    fun setProfileSourceForPay(value: ProfileSourceObject?) {
        profileSourceForPay = value
        val currency = mainProfileSource?.currency ?: Currency.USD
        value?.let { p ->
            p.source.limits.find { it.currency == currency }?.let {
                limit = it
            }
        }
    }


    /**
     * Same limit lookup as setProfileSourceForPay, for a raw source instead of a profile source.
     */
    fun setSourceForPay(value: Source?) {
        sourceForPay = value

        val currency = mainProfileSource?.currency ?: Currency.USD
        value?.let { s ->
            s.limits.find { it.currency == currency }?.let {
                limit = it
            }
        }
    }

    /**
     * Guards every async callback: results are applied only while the sheet is showing and the
     * activity is neither destroyed nor finishing.
     */
    fun isLive(): Boolean {
        return (bottomDialog?.isShowing == true && !activity.isDestroyed && !activity.isFinishing)
    }


    /**
     * Does nothing until mainProfileSource is loaded. It uses the pay source's limit, or else the
     * main account's own limit for its currency. min and max come from decimalValue and are
     * compared straight with the typed Double. Example with min 10 and max 500: 0 hides the error
     * but leaves continue disabled; 5 shows the min message; 600 shows the max message; 10 and 250
     * enable continue.
     */
    private fun checkMinAmount(amount:Double){
        if (mainProfileSource != null) {
            var check = false
            val currency = mainProfileSource!!.currency
            var currLimit = limit
            if (currLimit == null) {
                mainProfileSource?.source?.limits?.find { it.currency == currency }?.let {
                    currLimit = it
                }
            }
            currLimit?.let { lim ->
                val min = lim.minAmount.decimalValue(lim.currency)
                val max = lim.maxAmount.decimalValue(lim.currency)
                var text = ""
                // An amount of 0 never shows an error, so an empty field is not flagged;
                // equalsDelta lets a value that differs from min only by a tiny amount count as
                // equal.
                if (amount == 0.0 || equalsDelta(amount, min) || (amount >= min && amount <= max)) {
                    errorTv.visibility = View.INVISIBLE
                } else if (amount < min) {
                    errorTv.visibility = View.VISIBLE
                    text =
                        activity.getString(R.string.min_limit) + ": " + lim.minAmount.formattedAmount(
                            currency
                        )
                } else if (amount > max) {
                    errorTv.visibility = View.VISIBLE
                    text =
                        activity.getString(R.string.max_limit) + ": " + lim.maxAmount.formattedAmount(
                            currency
                        )
                }
                errorTv.text = text
                // Continue follows the in-range test alone, so 0 keeps it disabled even though no
                // error text shows.
                activeContinue(equalsDelta(amount, min) || (amount >= min && amount <= max))
                check = true
            }
            // With no limit for the currency, any positive amount is enough to continue.
            if (!check)
                activeContinue(amount > 0.0)
        }
    }

    /**
     * Keeps the enabled state and the background color in step, so a disabled button always looks
     * grey.
     */
    private fun activeContinue(check: Boolean) {
        continueBtn.isEnabled = check
        continueBtn.background =
            if (check) ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(8f))
            else ViewUtils.getRect(Theme.getColor("key_greyColor"), Theme.dp(8f))
    }


    /**
     * Loads the profile, maps it to profile sources, and keeps the requested id plus the primary
     * and secondary entries. The main account is the first primary, else the first secondary, so
     * the requested id alone never becomes the main account.
     */
    private fun loadProfileSources(profileSourceId: String? = null) {
        val list = getWalletKit(NCPCore.getInstance())
            .controller.profileGet().flatMap(ProfileToSources)
        bag.add(list.subscribe({ profileSources ->
            if (isLive()) {
                val pros =
                    profileSources.filter { p -> p.id == profileSourceId || p.type == "primary" || p.type == "secondary" }
                mainProfileSource =
                    pros.find { p -> p.type == "primary" } ?: pros.find { p -> p.type == "secondary" }
                mainProfileSource?.let {
                    toView.showData(it)
                    selectedCurrency = it.currency
                    amountEdt.setCurrency(it.currency)
                    currencyTv.text = it.currency.symbol
                    // For a currency whose symbol is "$", the field starts as "0 $".
                    amountEdt.setText("0 " + it.currency.symbol)
                }
                // With no primary or secondary account there is nothing to credit, so an alert is
                // shown and closing it closes the sheet.
                if (mainProfileSource == null)
                    ViewUtils.showAlertDialog(
                        activity,
                        null,
                        activity.getString(R.string.dont_have_account)
                    ) {
                        close()
                    }

                // Receives the full, unfiltered list, because the last pay source may be any
                // profile source.
                selectLastSelectedSource(profileSources)
            }
        }, LogSourceError))

    }

    /**
     * Restores the pay-from card from the lasTopUpSourceId preference, or an empty string when it
     * is absent. A matching profile source wins. Otherwise all raw sources are fetched and matched
     * by id. If neither matches, the first other profile source with charge or debit is picked.
     */
    private fun selectLastSelectedSource(profileSources: List<ProfileSourceObject>) {
        val account = NCPCore.getInstance().currentAccount
        var sourId = account?.getStringPref(FieldKey.lasTopUpSourceId) ?: ""
        val pro = profileSources.find { it.id == sourId }
        if (pro != null) {
            setProfileSourceForPay(pro)
            fromView.showData(pro)
        } else {
            bag.add(getWalletKit(NCPCore.getInstance())
                .controller.requestSourceGetAll(NCPCore.currentLanguage)
                .subscribe({ result ->
                    val s = result.filter {
                        // Only sources with charge or debit capability are eligible, and applePay
                        // and googlePay types are excluded before matching the stored id.
                        it.first.type != "applePay" && it.first.type != "googlePay" && ("charge" in it.first.capabilities || "debit" in it.first.capabilities)
                    }.find { it.first.id == sourId }
                    if (s == null) {
                        profileSources.find {
                            ("charge" in it.source.capabilities || "debit" in it.source.capabilities) && mainProfileSource?.id != it.id
                        }?.let {
                            if (isLive()) {
                                setProfileSourceForPay(it)
                                fromView.showData(it)
                                val account = NCPCore.getInstance().currentAccount
                                // Stores the fallback choice so the next top-up starts with the
                                // same pay source.
                                account?.setStringPref(FieldKey.lasTopUpSourceId, it.id)
                            }
                        }
                    } else {
                        if (isLive()) {
                            setSourceForPay(s.first)
                            fromView.showData(s.first, s.second)
                        }
                    }
                }, LogSourceError))
        }
    }


    /**
     * The menu holds one entry, the main account's currency, and nothing happens without a main
     * account. Picking it rewrites the field as amount plus symbol; for example, 12.5 with a "$"
     * symbol becomes "12.5 $".
     */
    private fun selectCurrency() {
        ViewUtils.hideKeyboard(activity)
        val tests = ArrayList<SelectMenuItem>()
        val mainSourc = mainProfileSource ?: return
        var c:Currency = mainSourc.currency ?: return
        val currencies = arrayOf(c)
        currencies.forEach {
            tests.add(SelectMenuItem(it.name))
        }
        ViewUtils.hideKeyboard(activity)
        SelectMenuSheet(activity, activity.getString(R.string.select_currency), tests).showDialog {
            val currency = currencies[it]
            this.selectedCurrency = currency
            amountEdt.setCurrency(currency)
            amountEdt.setText((amountEdt.amountAsDouble ?: 0.0).toString() + " " + currency.symbol)
            currencyTv.text = currency.description
        }
    }


    /**
     * Asks the server to validate a top-up of amount into mainProfileSource, which must be
     * non-null when a pay source is set. A raw source takes priority over a profile source; with
     * neither, or with an amount of 0 or less, zero fee rows are shown and continue is disabled.
     */
    fun validateSum(amount: Double) {
        val amountCurrency = this.selectedCurrency ?: Currency.USD
        if (amount > 0) {
            var obs: Observable<ValidateProfileSourceTopup.Response>? = null
            val amountObj = Amount(
                credit = Amount.Credit(
                    amount.intValue(amountCurrency),
                    amountCurrency
                )
            )
            if (sourceForPay != null)
                obs = getWalletKit(NCPCore.getInstance()).controller
                    .requestValidateProfileSourceTopup(
                        SelectedSource(source = SelectedSource.Source(sourceForPay!!.id)),
                        SelectedSource(profileSource = SelectedSource.ProfileSource(mainProfileSource!!.id)),
                        amountObj
                    )
            else if (profileSourceForPay != null)
                obs = getWalletKit(NCPCore.getInstance()).controller
                    .requestValidateProfileSourceTopup(
                        SelectedSource(
                            profileSource = SelectedSource.ProfileSource(
                                profileSourceForPay!!.id
                            )
                        ),
                        SelectedSource(profileSource = SelectedSource.ProfileSource(mainProfileSource!!.id)),
                        amountObj
                    )
            else {
                setValidateInfo(null, amountCurrency)
                activeContinue(false)
            }
            if (obs != null) {
                progressDialog.show()
                bag.add(obs
                    .subscribe({ result: ValidateProfileSourceTopup.Response ->
                        if (isLive()) {
                            progressDialog.dismiss()
                            // Continue is enabled before the rows are drawn; if the response holds
                            // a failure, showError inside setValidateInfo disables it again, so
                            // this order matters.
                            activeContinue(true)
                            setValidateInfo(result, amountCurrency)
                        }
                    }) {
                        // On a request error, continue stays disabled and zero rows are shown.
                        progressDialog.dismiss()
                        activeContinue(false)
                        setValidateInfo(null, amountCurrency)
                    })
            }
        } else {
            setValidateInfo(null, amountCurrency)
            activeContinue(false)
        }
    }

    /**
     * Rebuilds the fee area from scratch. Without a response it shows a zero credit amount, a
     * divider and a zero total. With a response it lists the debit amount, the debit fees, an
     * optional conversion, the credit fees, a divider and the large total credit, and then reports
     * any failure.
     */
    private fun setValidateInfo(response: ValidateProfileSourceTopup.Response?, amountCurrency: Currency) {
        feeLyt.removeAllViews()
        serverErrorTv.visibility = View.GONE
        if (response == null) {
            feeLyt.addView(
                FeeView(
                    activity,
                    activity.getString(R.string.credit_amount),
                    0.0.formattedAmount(amountCurrency)
                ), ViewUtils.linearMatchWrap()
            )
            feeLyt.addView(
                View(activity).apply { setBackgroundColor(Theme.getColor("key_dividerGrey")) },
                ViewUtils.linearParams(-1, Theme.dp(1f), 0f)
            )
            val view = FeeView(
                activity,
                activity.getString(R.string.total_credit),
                0.0.formattedAmount(amountCurrency)
            )
            view.contentGravity(Gravity.END)
            view.infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            feeLyt.addView(view, ViewUtils.linearMatchWrap())
        } else {
            response.let { validateResult ->
                (validateResult.validated?.let { v -> v.debit to v.credit })?.let {
                    // The conversion shown comes from the debit side when present, else from the
                    // credit side.
                    var conversion = it.first.conversion ?: it.second.conversion
                    feeLyt.addView(
                        FeeView(
                            activity,
                            activity.getString(R.string.debit_amount),
                            it.first.amount.formattedAmount(it.first.currency)
                        ), ViewUtils.linearMatchWrap()
                    )
                    it.first.fees.forEach { f ->
                        feeLyt.addView(
                            FeeView(
                                activity,
                                activity.getString(R.string.fee) + ": " + f.label,
                                f.amount.formattedAmount(f.currency)
                            ), ViewUtils.linearMatchWrap()
                        )
                    }
                    if (conversion != null) {
                        val orgAmount = conversion.originAmount
                            .formattedAmount(conversion.originCurrency)
                        val conAmount = conversion.amount
                            .formattedAmount(conversion.currency)
                        feeLyt.addView(
                            FeeView(
                                activity,
                                activity.getString(R.string.conversion),
                                "$conAmount -> $orgAmount"
                            ), ViewUtils.linearMatchWrap()
                        )
                        feeLyt.addView(
                            FeeView(
                                activity,
                                activity.getString(R.string.conversion_rate),
                                conversion.rate.formattedAmount(conversion.currency)
                            ), ViewUtils.linearMatchWrap()
                        )
                    }
                    // Credit fees are right-aligned, apart from the left-aligned debit rows above
                    // them.
                    it.second.fees.forEach { f ->
                        val fee = FeeView(
                            activity,
                            activity.getString(R.string.fee) + ": " + f.label,
                            f.amount.formattedAmount(f.currency)
                        )
                        fee.contentGravity(Gravity.END)
                        feeLyt.addView(fee, ViewUtils.linearMatchWrap())
                    }
                    feeLyt.addView(
                        View(activity).apply { setBackgroundColor(Theme.getColor("key_dividerGrey")) },
                        ViewUtils.linearParams(-1, Theme.dp(1f), 0f)
                    )
                    val view = FeeView(
                        activity,
                        activity.getString(R.string.total_credit),
                        it.second.amount.formattedAmount(it.second.currency)
                    )
                    view.contentGravity(Gravity.END)
                    view.infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    feeLyt.addView(view, ViewUtils.linearMatchWrap())
                }
                validateResult.failed?.let {
                    showError(it.reason)
                }
            }
        }
    }

    /**
     * Checks the failure reasons in a fixed order, and the first one present sets the text. After
     * the when, the text view is always shown and continue is disabled.
     */
    private fun showError(reason: ValidationFailedReasons) {
        when {
            reason.profileLimitExceeded != null -> {
                reason.profileLimitExceeded?.let {
                    // Maps the limit period to its message; an unknown type gives an empty prefix,
                    // so only the amount is shown.
                    val r = when (it.type) {
                        "daily" -> activity.getString(R.string.daily_limit_exceeded)
                        "weekly" -> activity.getString(R.string.weekly_limit_exceeded)
                        "monthly" -> activity.getString(R.string.monthly_limit_exceeded)
                        "yearly" -> activity.getString(R.string.yearly_limit_exceeded)
                        else -> ""
                    }
                    serverErrorTv.text = r + " " + it.amount.formattedAmount(it.currency)
                }
            }
            reason.profileSuspended != null -> {
                serverErrorTv.text = activity.getString(R.string.profile_suspended)
            }
            reason.sourceNotWithinLimits != null || reason.profileSourceNotWithinLimits != null -> {
                // A raw source limit failure is reported first; the profile source limit is used
                // only when that one is absent.
                reason.sourceNotWithinLimits?.let {
                    val am = it.amount.formattedAmount(it.currency)
                    // The amount is below the minimum, so the min message is used; for example, 5
                    // with min 10 formats topup_min_error with the two amounts. Any other amount
                    // gets the max message.
                    if (it.amount < it.min)
                        serverErrorTv.text = String.format(
                            activity.getString(R.string.topup_min_error),
                            am, it.min.formattedAmount(it.currency)
                        )
                    else
                        serverErrorTv.text = String.format(
                            activity.getString(R.string.topup_max_error),
                            am, it.max.formattedAmount(it.currency)
                        )
                } ?: reason.profileSourceNotWithinLimits?.let {
                    val am = it.amount.formattedAmount(it.currency)
                    if (it.amount < it.min)
                        serverErrorTv.text = String.format(
                            activity.getString(R.string.topup_min_error),
                            am, it.min.formattedAmount(it.currency)
                        )
                    else
                        serverErrorTv.text = String.format(
                            activity.getString(R.string.topup_max_error),
                            am, it.max.formattedAmount(it.currency)
                        )
                }
            }
        }
        serverErrorTv.visibility = View.VISIBLE
        activeContinue(false)
    }

    /**
     * The amount is narrowed to Float only for googlePay. The credit amount is built from the
     * same Double that validateSum used.
     */
    private fun createTopUpIntent() {
        // Nothing is sent when the field has no parsable amount.
        amountEdt.amountAsDouble?.let { amount ->
            var obs: Observable<Intent>? = null
            val a = amount.toFloat()
            val amountCurrency = this.selectedCurrency ?: Currency.USD
            val amountObj =
                Amount(
                    credit = Amount.Credit(
                        amount.intValue(amountCurrency),
                        amountCurrency
                    )
                )
            if (sourceForPay != null) {
                // For a googlePay source, createGooglePay is called and obs stays null, so no
                // intent request is made here for that type.
                if (sourceForPay!!.type == "googlePay"){
                    createGooglePay(amountCurrency, a)
                }else
                    obs = getWalletKit(NCPCore.getInstance()).controller
                        .requestIntentProfileSourceTopup(
                            SelectedSource(source = SelectedSource.Source(sourceForPay!!.id)),
                            SelectedSource(profileSource = SelectedSource.ProfileSource(mainProfileSource!!.id)),
                            amountObj
                        )
            }
            else if (profileSourceForPay != null)
                obs = getWalletKit(NCPCore.getInstance()).controller
                    .requestIntentProfileSourceTopup(
                        SelectedSource(
                            profileSource = SelectedSource.ProfileSource(
                                profileSourceForPay!!.id
                            )
                        ),
                        SelectedSource(profileSource = SelectedSource.ProfileSource(mainProfileSource!!.id)),
                        amountObj
                    )
            else
                activeContinue(false)

            if (obs != null) {
                progressDialog.show()
                // Results are handed to the UI thread before they touch views, and they are
                // dropped once the sheet is gone.
                bag.add(obs.subscribe({ intent ->
                    getActivity().runOnUiThread {
                        if (isLive()) {
                            intentObject = intent
                            // The progress dialog is left for resolveIntent to dismiss, so it
                            // stays visible for the pending states, which it leaves alone.
                            resolveIntent(intent, )
                        }
                    }
                }, {
                    getActivity().runOnUiThread {
                        if (isLive()) {
                            progressDialog.dismiss()
                            ViewUtils.showErrorDialog(
                                getActivity(),
                                getActivity().getString(R.string.topup),
                                getActivity().getString(R.string.topup_error)
                            )
                        }
                    }
                }))
            }

        }
    }

    /**
     * Handles an intent from creation or from getIntentUpdate. "action" opens the web step;
     * "completed" refreshes balances and shows the result; "failed", "rejected" and "cancelled"
     * show a message. The listed pending states change nothing and leave the progress dialog up.
     */
    fun resolveIntent(intent: Intent) {
        when (intent.state) {
            "action" -> {
                intentNotCompeted = true
                progressDialog.dismiss()
                // The URL is built from the intent id and the current account id, which must be
                // non-null.
                val url = Utils.generateIntentUrl(
                    intent.id,
                    NCPCore.getInstance().currentAccount!!.accountId
                )
                webView?.visibility = View.VISIBLE
                vertContent.visibility = View.GONE
                // The close button now means reload, in line with its click handler.
                closeBtn.setImageResource(R.drawable.ic_reload)
                webView?.loadUrl(url)
            }
            "completed" -> {
                // With no main account loaded nothing happens in this branch, and the progress
                // dialog stays shown.
                mainProfileSource?.let { source ->
                    val to = source
                    val tr = intent.transaction
                    if (tr != null) {
                        // Copies the intent's transaction field by field into a TransactionObject
                        // for the transaction view.
                        val trObj = TransactionObject(tr.id)
                        trObj.apply {
                            state = tr.state
                            category = tr.category
                            amount = tr.amount
                            currency = tr.currency
                            refunds = tr.refunds
                            conversions = tr.conversions
                            fees = tr.fees
                            disputes = tr.disputes
                            description = tr.description
                            note = tr.note
                            createdAt = tr.createdAt
                            completedAt = tr.completedAt
                            refundedAt = tr.refundedAt
                            disputedAt = tr.disputedAt
                            revertedAt = tr.revertedAt
                        }
                        // The pay source's balance refresh is only requested; nothing waits for
                        // it.
                        profileSourceForPay?.let {
                            if ("balance" in it.source.capabilities)
                                getWalletKit(NCPCore.getInstance()).controller.requestGetBalance(it.id)
                        }
                        // When the credited account tracks a balance, the sheet waits for the
                        // refresh to finish, successfully or not, before closing and opening the
                        // transaction, so the new balance is loaded first.
                        if ("balance" in to.source.capabilities) {
                            bag.add(
                                getWalletKit(NCPCore.getInstance())
                                    .controller.getBalance(to.id).subscribe({
                                    getActivity().runOnUiThread {
                                        if (isLive()) {
                                            progressDialog.dismiss()
                                            close()
                                            TransactionViewDialog.getInstance(
                                                getActivity(),
                                                trObj
                                            ).show()
                                        }
                                    }
                                }, {
                                    getActivity().runOnUiThread {
                                        if (isLive()) {
                                            progressDialog.dismiss()
                                            close()
                                            TransactionViewDialog.getInstance(
                                                getActivity(),
                                                trObj
                                            ).show()
                                        }
                                    }
                                }))
                        } else {
                            // No balance to refresh, so the sheet closes and the transaction opens
                            // straight away.
                            progressDialog.dismiss()
                            close()
                            TransactionViewDialog.getInstance(activity, trObj).show()
                        }

                    } else {
                        // A completed intent without a transaction still refreshes both balances,
                        // then shows topup_success in an error-style dialog while the sheet stays
                        // open.
                        if ("balance" in to.source.capabilities)
                            getWalletKit(NCPCore.getInstance()).controller.requestGetBalance(to.id)
                        profileSourceForPay?.let {
                            if ("balance" in it.source.capabilities)
                                getWalletKit(NCPCore.getInstance()).controller.requestGetBalance(it.id)
                        }
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(
                            activity,
                            activity.getString(R.string.topup),
                            activity.getString(R.string.topup_success)
                        )
                    }
                }

            }
            "failed" -> {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(R.string.topup),
                    activity.getString(R.string.topup_failed)
                )
            }
            "rejected" -> {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(R.string.topup),
                    activity.getString(R.string.topup_rejected)
                )
            }
            "cancelled" -> {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(
                    activity,
                    activity.getString(R.string.topup),
                    activity.getString(R.string.topup_canceled)
                )
            }
            "pending", "initiated", "processing", "created", "paymentSource", "confirmation" -> {
            }
        }
    }

    private fun createGooglePay(currency: Currency, cost: Float) {
    }

    /**
     * super.show runs first, then the sheet is set to expanded with the collapsed state skipped
     * before it is shown, so it opens at full height. profileSourceId keeps that profile source in
     * the loaded list.
     */
    fun show(profileSourceId: String? = null) {
        super.show()
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.behavior?.skipCollapsed = true
        bottomDialog?.show()
        bottomDialog?.window?.setNavigationBarColor(
            Theme.getColor(
                "key_whiteBackground"
            )
        )

        // Loading starts only after the sheet is showing, because the result handler drops results
        // while isLive is false.
        loadProfileSources(profileSourceId)
    }

    /**
     * Dismisses both dialogs and disposes pending requests, so late results cannot reach the
     * views; it can be called more than once.
     */
    fun close() {
        progressDialog.dismiss()
        bottomDialog?.dismiss()
        bag.clear()
    }

    /**
     * Polls the intent once, 1000 ms later on the main looper, and passes the result to
     * resolveIntent. isLive is checked when the call is made and again in each callback, but the
     * delayed post itself is not cancelled by close.
     */
    fun getIntentUpdate(intentId: String) {
        if (isLive()) {
            progressDialog.show()
            Handler(Looper.getMainLooper()).postDelayed({
                bag.add(
                    getWalletKit(NCPCore.getInstance()).controller
                        .requestIntentGet(intentId)
                        .subscribe({ intent ->
                            if (isLive()) {
                                intentObject = intent
                                resolveIntent(intent)
                            }
                        }, {
                            if (isLive()) {
                                progressDialog.dismiss()
                                ViewUtils.showErrorDialog(
                                    activity,
                                    activity.getString(R.string.topup),
                                    activity.getString(R.string.topup_error)
                                )
                            }
                        })
                )
            }, 1000)
        }
    }

    companion object {
        /**
         * Returns a new instance on every call; nothing is cached.
         */
        fun getInstance(activity: Activity): TopUpDialog {
            return TopUpDialog(activity)
        }
    }

}
