/*
 * Runs a screen that moves money into one chosen profile source, paid from either another profile
 * source or a raw payment source. onCreate builds the views in code, loads the top-up target from
 * the id extra, picks a default payer, and sends debounced amount input to validateSum.
 * validateSum's server answer fills the fee panel and turns Continue on or off. Continue calls
 * createPopupIntent, and intents from that request, from intentUpdateEvent or from
 * getUpdatedIntent all go through resolveIntent, which acts on the intent's state. cardSelected
 * keeps sourceForPay and profileSourceForPay from both being set by one pick. All tracked
 * subscriptions live in one CompositeDisposable that onDestroy clears.
 */
package nexus.wallet.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.SelectMenuListener
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.formattedAmount
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.sendIntentCancel
import nexus.wallet.common.Amount
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Intent
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Source
import nexus.wallet.common.ValidationFailedReasons
import nexus.wallet.methods.validate.ValidateProfileSourceTopup
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import nexus.wallet.ui.dialogs.SelectSourceDialog
import nexus.wallet.ui.dialogs.TransactionViewDialog
import nexus.wallet.ui.views.AccountView
import nexus.wallet.ui.views.CurrencyEditText
import nexus.wallet.ui.views.FeeView
import nexus.wallet.ui.views.InfoView
import nexus.wallet.utils.Utils
import nexus.wallet.utils.Utils.Companion.dp
import nexus.wallet.utils.intValue

import org.json.JSONObject

/**
 * Implements WalletWebViewListener so the browser screen opened for the "action" state can report
 * back through getUpdatedIntent and intentCanceled.
 */
class TransferActivity : BaseActivity(), WalletBrowserActivity.WalletWebViewListener {

    /**
     * Shows the profile source that receives the money, as set by initTopUpAccount or a forTopup
     * pick.
     */
    private lateinit var topAccountView: AccountView
    /**
     * Shows the paying account, either a profile source or a raw source with its descriptions.
     */
    private lateinit var payAccountView: AccountView
    /**
     * Shows the paying currency; tapping it opens a currency menu only when a raw source is the
     * payer.
     */
    internal lateinit var currencyView: AccountView
    /**
     * Amount entry whose currency follows the payer; its amount feeds both validateSum and
     * createPopupIntent.
     */
    internal lateinit var paySum: CurrencyEditText
    /**
     * Fee panel, rebuilt from scratch by setValidateInfo and filled with zero rows by
     * addEmptyFees.
     */
    private lateinit var feeLyt: LinearLayout
    /**
     * Min and max limit panel, emptied and refilled by setSourceLimits for the current payer and
     * currency.
     */
    private lateinit var limitsLyt: LinearLayout

    private lateinit var errorTv: TextView
    private lateinit var btnContinue: Button
    /**
     * Latest intent from any path; intentCanceled reads its id to cancel it.
     */
    internal var intentObject: Intent? = null
    /**
     * Top-up target; validateSum and createPopupIntent read its id with !! when building requests.
     */
    private var profileSourceForTopUp: ProfileSourceObject? = null
    /**
     * Paying profile source; cleared when a raw source is picked or when it becomes the top-up
     * target.
     */
    private var profileSourceForPay: ProfileSourceObject? = null
    /**
     * Paying raw source; validateSum and createPopupIntent check it before profileSourceForPay.
     */
    private var sourceForPay: Source? = null
    /**
     * Currency chosen for the raw source, from cardSelected or the currency menu.
     */
    private var sourceCurrency: Currency? = null
    /**
     * Holds the screen's subscriptions so onDestroy can dispose them together.
     */
    private val bag = CompositeDisposable()
    /**
     * Request code that onActivityResult matches for a Google Pay result.
     */
    private val GOOGLE_PAY_REQUEST_CODE = 991

    companion object {
        const val ID = "id"

        /**
         * Starts this screen for a result, putting the target profile source id under ID and using
         * resultCode as the request code.
         */
        fun getInstance(activity: Activity, profileSourceId: String, resultCode: Int) {
            val intent = android.content.Intent(activity, TransferActivity::class.java)
            intent.putExtra(ID, profileSourceId)
            activity.startActivityForResult(intent, resultCode)
        }
    }

    /**
     * After the view tree is built, three subscriptions start: the amount stream, the source list
     * that picks a default payer, and intentUpdateEvent. The amount stream waits until 200 ms pass
     * with no change, drops text equal to the last value and blank text, then runs its handler on
     * the main thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.transfer_accounts), true)
        // A missing id leaves nothing to top up, so the screen logs and finishes before building
        // any views.
        val id = intent.getStringExtra(ID)
        if (id == null) {
            Log.e("TopUpActivity", "onCreate: ID = null")
            finish()
            return
        }

        // The layout is a ScrollView holding one vertical LinearLayout with 20 dp padding, into
        // which every section is added in display order.
        val scroll = ScrollView(this)
        setContentView(scroll, ViewUtils.frameMatchMatch())
        scroll.setBackgroundColor(Theme.getColor("key_mainBackground"))
        val p10 = dp(10f)
        val p5 = dp(5f)
        val contentLyt = LinearLayout(this)
        scroll.addView(contentLyt, ViewUtils.linearMatchMatch())
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.setPadding(dp(20f), dp(20f), dp(20f), dp(20f))

        // Stays empty until setSourceLimits finds a limit for the payer's currency.
        limitsLyt = LinearLayout(this)
        contentLyt.addView(limitsLyt, ViewUtils.linearMatchWrap().apply {
            bottomMargin = dp(15f)
        })
        limitsLyt.orientation = LinearLayout.VERTICAL
        limitsLyt.setPadding(p10, p10, p10, p10)
        limitsLyt.background = ViewUtils.getRect(
            Theme.addTrans(Theme.getColor("key_greyColor"), 50), dp(8f),
            Theme.getColor("key_dividerGrey")
        )

        val paymentTitleTv = TextView(this)
        contentLyt.addView(paymentTitleTv, ViewUtils.linearMatchWrap())
        paymentTitleTv.run {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(0, 0, 0, p5)
            typeface = Theme.font_2
            text = getString(R.string.select_payment_method)
        }

        // Horizontal row with weightSum 1 that holds the payer view and the currency view side by
        // side.
        val paymentsLyt = LinearLayout(this)
        contentLyt.addView(paymentsLyt, ViewUtils.linearMatchWrap())
        paymentsLyt.run {
            weightSum = 1f
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }


        payAccountView = AccountView(this)
        payAccountView.logoView.setImageResource(R.drawable.ic_tamos)
        // Width 0 with weight 0.75 gives the payer view three quarters of the row; -2 is
        // WRAP_CONTENT for the height.
        paymentsLyt.addView(payAccountView, ViewUtils.linearParams(0, -2, 0.75f))
        payAccountView.setOnClickListener {
            selectAccountPay()
        }

        currencyView = AccountView(this)
        currencyView.logoView.visibility = View.GONE
        // The currency view takes the other quarter at a fixed 60 dp height, with a 10 dp gap
        // before it.
        paymentsLyt.addView(currencyView, ViewUtils.linearParams(0, dp(60f), 0.25f).apply {
            marginStart = p10
        })
        currencyView.setOnClickListener {
            selectCurrencyPay()
        }

        // Hidden until showError fills and shows it; validateSum hides it again at the start of
        // each check.
        errorTv = TextView(this)
        contentLyt.addView(errorTv, ViewUtils.linearMatchWrap())
        errorTv.run {
            setTypeface(Theme.font_2, Typeface.BOLD)
            visibility = View.GONE
            setTextColor(ContextCompat.getColor(context, R.color.red))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        val chooseTitleTv = TextView(this)
        contentLyt.addView(chooseTitleTv, ViewUtils.linearMatchWrap())
        chooseTitleTv.run {
            setTextColor(Theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(0, p10, 0, p5)
            typeface = Theme.font_2
            text = getString(R.string.choose_account_deposit)
        }

        // Tapping the target view opens the source picker in forTopup mode.
        topAccountView = AccountView(this)
        topAccountView.logoView.setImageResource(R.drawable.ic_tamos)
        contentLyt.addView(topAccountView, ViewUtils.linearMatchWrap())
        topAccountView.setOnClickListener {
            selectAccountTop()
        }

        val sumTv = TextView(this)
        contentLyt.addView(sumTv, ViewUtils.linearMatchWrap())
        sumTv.run {
            maxLines = 1
            setPadding(0, p10, 0, p5)
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Theme.getColor("key_greyColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Theme.font_2
            text = getString(R.string.sum)
        }

        // Fixed 70 dp height; its listener feeds the debounced stream set up next.
        paySum = CurrencyEditText(this)
        contentLyt.addView(paySum, ViewUtils.linearParams(-1, dp(70f), 0f).apply {
            bottomMargin = dp(15f)
        })
        paySum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

        // Debounced amount input, validated once typing settles
        bag.add(Observable.create<String> { subscriber ->
            paySum.setListener { value ->
                subscriber.onNext(value ?: "")
            }
        }
            .debounce(200, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .filter { it.isNotBlank() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                val cleanedAmount = StringBuilder("")

                // Keeps only digit characters. For example, "12.50" becomes "1250", which is read
                // as 12.5 when the field has rounding places and as 1250.0 when it has none.
                for (char in text) {
                    if (Character.isDigit(char)) {
                        cleanedAmount.append(char)
                    }
                }

                // The field's own amount (what it shows, and what createPopupIntent sends) is
                // validated; the digits read here (as minor units when there are rounding places)
                // are only its fallback. An input with no digits becomes 0.0.
                val amount = if (paySum.roundingPlaces > 0) {
                    (if (cleanedAmount.isEmpty()) 0.0 else cleanedAmount.toString().toDouble()) / 100
                } else if (cleanedAmount.isEmpty()) {
                    0.0
                } else {
                    cleanedAmount.toString().toDouble()
                }
                validateSum(paySum.getAmountAsDouble() ?: amount)
            })

        // Seeds the field with "0". If this reaches validateSum, a zero amount takes its
        // non-positive branch, which shows the zero fee rows and greys Continue.
        paySum.setText("0")

        // Sits between the amount and Continue; addEmptyFees fills it once the target has loaded.
        feeLyt = LinearLayout(this)
        feeLyt.orientation = LinearLayout.VERTICAL
        feeLyt.setPadding(p10, p10, p10, p10)
        feeLyt.background = ViewUtils.getRect(
            Theme.addTrans(Theme.getColor("key_greyColor"), 50),
            dp(8f),
            Theme.getColor("key_dividerGrey")
        )
        contentLyt.addView(
            feeLyt, ViewUtils.linearMatchWrap().apply { bottomMargin = dp(15f) }
        )

        // Starts styled as enabled; validateSum and showError later switch its enabled state and
        // colour together.
        btnContinue = Button(this)
        contentLyt.addView(btnContinue, ViewUtils.linearParams(-1, dp(45f), 0f).apply {
            topMargin = p10
            bottomMargin = dp(30f)
        })
        btnContinue.run {
            text = getString(R.string.continuee)
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Color.WHITE)
            background = ViewUtils.getRect(Theme.getColor("key_primaryColor"), dp(8f))
            setOnClickListener {
                createPopupIntent()
            }
        }

        // Runs after the views exist, because its callback writes into topAccountView and feeLyt.
        initTopUpAccount(id)

        // Fetches the profile's sources in the current language to choose a default payer; an
        // error goes to OnCreateErrorLogConsumer.
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller.profileGetSources(
                NCPCore.currentLanguage
            ).subscribe({ sources ->
                if (!isFinishing && !isDestroyed) {
                    // Picks the first source that can be charged or debited and is not the
                    // top-up target. The id check applies to both capabilities.
                    val profileSource = sources.filter {
                        (it.source.capabilities.contains("charge") ||
                                it.source.capabilities.contains("debit")) && it.id != id
                    }.firstOrNull()

                    // With a match, the payer, its currency, its limits and the field's currency
                    // are all set from it. With no match, the pay side stays empty and validateSum
                    // sends no request.
                    profileSource?.let {
                        profileSourceForPay = it
                        payAccountView.showData(it)
                        currencyView.showData(it.currency)
                        setSourceLimits(it.source, it.currency)
                        paySum.setCurrency(it.currency)
                    }
                }
            }, OnCreateErrorLogConsumer)
        )

        // The controller pushes intent updates here; each becomes the current intent and is
        // resolved on the UI thread, and errors are ignored.
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller.intentUpdateEvent.subscribe(
                { newIntent ->
                    runOnUiThread {
                        intentObject = newIntent
                        resolveIntent(newIntent)
                    }
                }, { }
            )
        )
    }

    /**
     * Clears the panel, then shows the first limit whose currency equals the given one. For
     * example, a source with USD and EUR limits and currency EUR shows the EUR min and max, and
     * the field hint reads the min-sum text followed by the EUR minimum. A null source or no
     * matching limit leaves the panel empty and the hint unchanged.
     */
    private fun setSourceLimits(source: Source?, currency: Currency?) {
        limitsLyt.removeAllViews()
        val limit = source?.limits?.firstOrNull { it.currency == currency } ?: return
        val minLimitStr = formattedAmount(limit.minAmount, limit.currency)
        limitsLyt.addView(
            InfoView(
                this,
                getString(R.string.min_limit),
                minLimitStr
            )
        )
        limitsLyt.addView(
            InfoView(
                this,
                getString(R.string.max_limit),
                formattedAmount(limit.maxAmount, limit.currency)
            )
        )
        paySum.setPlaceHolder(getString(R.string.min_sum_help) + " " + minLimitStr)
    }

    /**
     * Does anything only when a raw source is the payer, since a paying profile source has a
     * single currency; the menu lists that source's currencies by name.
     */
    private fun selectCurrencyPay() {
        ViewUtils.hideKeyboard(this)
        sourceForPay?.let { source ->
            val items = ArrayList<SelectMenuItem>().apply {
                for (currency in source.currencies) {
                    add(
                        SelectMenuItem(
                            currency.name, currency.name
                        )
                    )
                }
            }

            // A pick updates sourceCurrency, the currency view, the field's currency and the
            // limits in that order.
            SelectMenuSheet(this, getString(R.string.select_currency), items)
                .showDialog(object : SelectMenuListener {
                    override fun onItemClick(position: Int) {
                        // valueOf needs the item name to equal an enum name. The items are built
                        // from currency.name above.
                        val currency = Currency.valueOf(items[position].name)
                        sourceCurrency = currency
                        currencyView.showData(currency)
                        paySum.setCurrency(currency)
                        setSourceLimits(source, currency)
                    }
                })
        }
    }

    /**
     * Asks the server what a top-up of this amount would cost, and drives the fee panel and
     * Continue from the answer. The amount is turned into an integer with intValue for the chosen
     * currency. A raw payer is tried first, then a profile payer; with neither, no request is made
     * and the current panel stays.
     */
    internal fun validateSum(amount: Double) {
        errorTv.visibility = View.GONE
        // Uses the paying profile source's currency, else the raw-source currency, else USD.
        var amountCurrency = profileSourceForPay?.currency ?: sourceCurrency ?: Currency.USD
        // Only positive amounts are sent; zero or less shows the zero fee rows and disables
        // Continue at once.
        if (amount > 0.0) {
            val amountInt = amount.intValue(amountCurrency)
            val amountObj = Amount(
                Amount.Debit(
                    amountInt,
                    amountCurrency
                )
            )
            // The raw payer goes into the source slot of SelectedSource and the target into the
            // profileSource slot; the next branch puts both into profileSource slots.
            val validate = if (sourceForPay != null) {
                getWalletKit(NCPCore.getInstance())
                    .controller
                    .requestValidateProfileSourceTopup(
                        SelectedSource(source = SelectedSource.Source(sourceForPay!!.id)),
                        SelectedSource(profileSource = SelectedSource.ProfileSource(profileSourceForTopUp!!.id)),
                        amountObj
                    )
            } else if (profileSourceForPay != null) {
                amountCurrency = profileSourceForPay!!.currency
                getWalletKit(NCPCore.getInstance())
                    .controller
                    .requestValidateProfileSourceTopup(
                        SelectedSource(profileSource = SelectedSource.ProfileSource(profileSourceForPay!!.id)),
                        SelectedSource(profileSource = SelectedSource.ProfileSource(profileSourceForTopUp!!.id)),
                        amountObj
                    )
            } else null

            // Success turns Continue back on before setValidateInfo, which can turn it off again
            // through showError when the response also carries a failure.
            validate?.let { request ->
                bag.add(
                    request.subscribe({
                        if (!isFinishing && !isDestroyed) {
                            btnContinue.isEnabled = true
                            btnContinue.background = ViewUtils.getRect(Theme.getColor("key_primaryColor"), dp(8f))
                            setValidateInfo(it, amountCurrency)
                        }
                    }) {
                        // A failed request greys Continue and shows zero fee rows in the currency
                        // chosen above.
                        Log.e("TAG", "onError: $it")
                        btnContinue.isEnabled = false
                        btnContinue.background = ViewUtils.getRect(Theme.getColor("key_greyColor"), dp(8f))
                        setValidateInfo(null, amountCurrency)
                    }
                )
            }
        } else {
            setValidateInfo(null, amountCurrency)
            btnContinue.isEnabled = false
            btnContinue.background = ViewUtils.getRect(Theme.getColor("key_greyColor"), dp(8f))
        }
    }

    /**
     * Rebuilds the fee panel. A null response gives the zero rows. Otherwise the rows appear in
     * this order: debit amount, debit fees, conversion and rate, right-aligned credit fees, a
     * divider, and a large total credit. A failure reason in the same response is then shown
     * through showError, so one response can fill both the panel and the error text.
     */
    private fun setValidateInfo(response: ValidateProfileSourceTopup.Response?, amountCurrency: Currency) {
        feeLyt.removeAllViews()
        if (response == null) {
            addEmptyFees(amountCurrency)
            return
        }
        response.validated?.let { validated ->
            val debit = validated.debit
            val credit = validated.credit
            // The debit side's conversion is used when present; otherwise the credit side's, and
            // with neither no conversion rows are added.
            val conversion = debit.conversion ?: credit.conversion
            feeLyt.addView(
                FeeView(
                    this,
                    getString(R.string.debit_amount),
                    formattedAmount(debit.amount, debit.currency)
                ), ViewUtils.linearMatchWrap()
            )
            for (fee in debit.fees) {
                feeLyt.addView(
                    FeeView(
                        this,
                        getString(R.string.fee) + ": ${fee.label}",
                        formattedAmount(fee.amount, fee.currency)
                    ), ViewUtils.linearMatchWrap()
                )
            }
            // Adds two rows: one shows the origin amount and the converted amount, as in "10.00
            // EUR -> 10.80 USD", and the other shows the rate formatted in the target currency.
            conversion?.let {
                feeLyt.addView(
                    FeeView(
                        this,
                        getString(R.string.conversion),
                        "${formattedAmount(it.originAmount, it.originCurrency)} -> ${
                            formattedAmount(
                                it.amount,
                                it.currency
                            )
                        }"
                    ), ViewUtils.linearMatchWrap()
                )
                feeLyt.addView(
                    FeeView(
                        this,
                        getString(R.string.conversion_rate),
                        "${formattedAmount(it.rate, it.currency)}"
                    ), ViewUtils.linearMatchWrap()
                )
            }
            // Credit-side fees are aligned to the end so they read with the total credit below
            // them.
            for (fee in credit.fees) {
                feeLyt.addView(
                    FeeView(
                        this,
                        getString(R.string.fee) + ": ${fee.label}",
                        formattedAmount(fee.amount, fee.currency)
                    ).apply {
                        contentGravity(Gravity.END)
                    },
                    ViewUtils.linearMatchWrap()
                )
            }

            // A 1 dp divider separates the breakdown from the total.
            feeLyt.addView(
                View(this).apply {
                    setBackgroundColor(Theme.getColor("key_dividerGrey"))
                },
                ViewUtils.linearParams(MATCH_PARENT, Theme.dp(1f), 0f)
            )

            feeLyt.addView(
                FeeView(
                    this,
                    getString(R.string.total_credit),
                    formattedAmount(credit.amount, credit.currency)
                )
                    .apply {
                        contentGravity(Gravity.END)
                        infoTv.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            22f
                        )
                    },
                ViewUtils.linearMatchWrap()
            )
        }

        response.failed?.let {
            showError(it.reason)
        }
    }

    /**
     * Checks the failure reasons in a fixed order: profile limit exceeded, profile suspended,
     * source not within limits, profile source not within limits. Each let returns Unit after its
     * assignment, so the ?: chain stops at the first reason that is set. Whatever the reason, the
     * error is shown and Continue is greyed.
     */
    private fun showError(reason: ValidationFailedReasons) {
        reason.profileLimitExceeded?.let {
            // The period type picks the message prefix; an unknown type gives an empty prefix
            // followed only by the formatted amount.
            errorTv.text = "${
                when (it.type) {
                    "weekly" -> getString(R.string.weekly_limit_exceeded)
                    "yearly" -> getString(R.string.yearly_limit_exceeded)
                    "daily" -> getString(R.string.daily_limit_exceeded)
                    "monthly" -> getString(R.string.monthly_limit_exceeded)
                    else -> ""
                }
            } ${formattedAmount(it.amount, it.currency)}"
        } ?: reason.profileSuspended?.let {
            errorTv.text = getString(R.string.profile_suspended)
        } ?: reason.sourceNotWithinLimits?.let {
            val amount = formattedAmount(it.amount, it.currency)
            // Below the minimum uses the min message, and anything else the max message. For
            // example, amount 5 with min 10 shows the min error with 5 and 10 filled in.
            errorTv.text = if (it.amount < it.min) {
                String.format(
                    getString(R.string.topup_min_error),
                    amount, formattedAmount(it.min, it.currency)
                )
            } else {
                String.format(
                    getString(R.string.topup_max_error),
                    amount, formattedAmount(it.max, it.currency)
                )
            }
        } ?: reason.profileSourceNotWithinLimits?.let {
            val amount = formattedAmount(it.amount, it.currency)
            // Same min or max choice as the source case, applied to the profile source's limits.
            errorTv.text = if (it.amount < it.min) {
                String.format(
                    getString(R.string.topup_min_error),
                    amount, formattedAmount(it.min, it.currency)
                )
            } else {
                String.format(
                    getString(R.string.topup_max_error),
                    amount, formattedAmount(it.max, it.currency)
                )
            }
        }

        errorTv.visibility = View.VISIBLE
        btnContinue.isEnabled = false
        btnContinue.background = ViewUtils.getRect(Theme.getColor("key_greyColor"), dp(8f))
    }

    /**
     * Acts on the intent's state string. For "action", a URL built from the intent id and the
     * current account id is opened in WalletBrowserActivity, with this screen as listener.
     * "failed", "rejected" and "cancelled" dismiss progress and show a message. "completed" shows
     * the result. The remaining listed states do nothing, so any progress dialog stays up until a
     * later update arrives.
     */
    internal fun resolveIntent(intent: Intent) {
        when (intent.state) {
            "action" -> {
                // Progress is dismissed before the browser opens; getUpdatedIntent shows it again
                // when the browser reports back.
                progressDialog.dismiss()
                val url = Utils.generateIntentUrl(
                    intent.id,
                    NCPCore.getInstance().currentAccount!!.accountId
                )
                WalletBrowserActivity.getInstance(this, url, intent.id, this)
            }
            "pending" -> {

            }
            "initiated" -> {

            }
            "failed" -> {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(this, getString(R.string.topup), getString(R.string.topup_failed))
            }
            "rejected" -> {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(this, getString(R.string.topup), getString(R.string.topup_rejected))
            }
            "completed" -> {
                // Handled once the top-up profile source is set. The pay side may be a profile
                // source or a raw source.
                profileSourceForTopUp?.let { profileSourceTopUp ->
                    profileSourceForPay.let { profileSourcePay ->
                        intent.transaction?.let { transactionObj ->
                            Logger.log("TopupBalanceActivity:resolveIntent", "transaction state: ${transactionObj.state}")
                            // Copies the intent's transaction field by field into a
                            // TransactionObject for the receipt dialog.
                            val trObj = TransactionObject(transactionObj.id).apply {
                                state = transactionObj.state
                                category = transactionObj.category
                                amount = transactionObj.amount
                                currency = transactionObj.currency
                                refunds = transactionObj.refunds
                                conversions = transactionObj.conversions
                                fees = transactionObj.fees
                                disputes = transactionObj.disputes
                                description = transactionObj.description
                                note = transactionObj.note
                                createdAt = transactionObj.createdAt
                                completedAt = transactionObj.completedAt
                                refundedAt = transactionObj.refundedAt
                                disputedAt = transactionObj.disputedAt
                                revertedAt = transactionObj.revertedAt
                            }
                            // Asks the controller to refresh the paying side's balance when that
                            // source keeps one; the result is not waited on here.
                            if (profileSourcePay != null && profileSourcePay.source?.capabilities?.contains("balance") == true) {
                                getWalletKit(NCPCore.getInstance()).controller.requestGetBalance(profileSourcePay.id)
                            }
                            // When the target keeps a balance, the receipt waits for getBalance to
                            // end; success and error both dismiss progress, show the receipt and
                            // finish when it closes. Otherwise the receipt shows at once.
                            if (profileSourceTopUp.source.capabilities.contains("balance")) {
                                getWalletKit(NCPCore.getInstance()).controller.getBalance(profileSourceTopUp.id)
                                    .subscribe({
                                        runOnUiThread {
                                            if (!isFinishing && !isDestroyed) {
                                                progressDialog.dismiss()
                                                TransactionViewDialog.getInstance(this@TransferActivity, trObj)
                                                    .show {
                                                        finish()
                                                    }
                                            }
                                        }
                                    }, {
                                        runOnUiThread {
                                            if (!isFinishing && !isDestroyed) {
                                                progressDialog.dismiss()
                                                TransactionViewDialog.getInstance(this@TransferActivity, trObj)
                                                    .show {
                                                        finish()
                                                    }
                                            }
                                        }
                                    })
                            } else {
                                progressDialog.dismiss()
                                TransactionViewDialog.getInstance(this@TransferActivity, trObj)
                                    .show {
                                        finish()
                                    }
                            }
                        } ?: run {
                            // With no transaction in a completed intent, both balances are
                            // refreshed where the sources keep them, and only a success message is
                            // shown; the screen stays open.
                            if (profileSourceTopUp.source.capabilities.contains("balance")) {
                                getWalletKit(NCPCore.getInstance()).controller.requestGetBalance(profileSourceTopUp.id)
                            }
                            if (profileSourcePay != null && profileSourcePay.source.capabilities.contains("balance")) {
                                getWalletKit(NCPCore.getInstance()).controller.requestGetBalance(profileSourcePay.id)
                            }
                            progressDialog.dismiss()
                            ViewUtils.showErrorDialog(
                                this,
                                getString(R.string.topup),
                                getString(R.string.topup_success)
                            )
                        }
                    }
                }
            }
            "cancelled" -> {
                progressDialog.dismiss()
                ViewUtils.showErrorDialog(this, getString(R.string.topup), getString(R.string.topup_canceled))
            }
            "processing" -> {

            }
            "created" -> {

            }
            "paymentSource" -> {

            }
            "confirmation" -> {

            }
        }
    }

    /**
     * Called by the browser screen when it hands control back, so the intent's new state can be
     * fetched and resolved.
     */
    override fun getUpdatedIntent(intentId: String) {
        progressDialog.show()
        // The fetch runs one second later on the main looper. The progress dialog is shown at once
        // and dismissed by resolveIntent's terminal states, or on error with the top-up error dialog.
        Handler(Looper.getMainLooper()).postDelayed({
            // The fetched intent is handled like an intent from any other path; errors go to
            // UpdatedIntentErrorConsumer.
            bag.add(
                getWalletKit(NCPCore.getInstance()).controller.requestIntentGet(intentId)
                    .subscribe({ newIntent ->
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                intentObject = newIntent
                                resolveIntent(newIntent)
                            }
                        }
                    }, UpdatedIntentErrorConsumer(this))
            )
        }, 1000)
    }

    /**
     * Cancels the current intent on the server; before any intent exists this does nothing.
     */
    override fun intentCanceled() {
        intentObject?.id?.let {
            Log.d("TransferActivity", "cancelIntent: ")
            getWalletKit(NCPCore.getInstance()).controller.sendIntentCancel(it)
        }
    }

    /**
     * Opens the picker in forTopup mode with no source passed in. A profile source is preferred
     * when the callback gives both, and cardSelected's forTopup branch ignores a raw source.
     */
    private fun selectAccountTop() {
        SelectSourceDialog.getInstance(
            this@TransferActivity,
            SelectSourceDialog.SelectionType.forTopup,
            null
        )
            .show { profile, source ->
                if (!isFinishing && !isDestroyed) {
                    if (profile != null) {
                        cardSelected(SelectSourceActivity.Companion.SelectionType.forTopup, profile, null)
                    } else if (source != null) {
                        cardSelected(SelectSourceActivity.Companion.SelectionType.forTopup, null, source)
                    }
                }
            }
    }

    /**
     * Opens the picker in forPay mode, passing the current top-up target to the dialog.
     */
    private fun selectAccountPay() {
        SelectSourceDialog.getInstance(
            this@TransferActivity,
            SelectSourceDialog.SelectionType.forPay,
            profileSourceForTopUp
        )
            .show { profile, source ->
                if (!isFinishing && !isDestroyed) {
                    if (profile != null) {
                        cardSelected(SelectSourceActivity.Companion.SelectionType.forPay, profile, null)
                    } else if (source != null) {
                        cardSelected(SelectSourceActivity.Companion.SelectionType.forPay, null, source)
                    }
                }
            }
    }

    /**
     * Loads the target by id and shows it with zero fee rows in its currency; errors go to
     * TopUpAccountErrorConsumer.
     */
    private fun initTopUpAccount(profileSourceId: String) {
        bag.add(
            getWalletKit(NCPCore.getInstance()).controller
                .profileGetSource(profileSourceId)
                .subscribe({ profile ->
                    if (!isFinishing && !isDestroyed) {
                        profileSourceForTopUp = profile
                        topAccountView.showData(profile)
                        addEmptyFees(profile.currency)
                    }
                }, TopUpAccountErrorConsumer)
        )
    }

    /**
     * Appends zero-valued credit and total rows with a divider between them, matching the shape of
     * a real result. It does not clear feeLyt; setValidateInfo clears it before calling here.
     */
    private fun addEmptyFees(currency: Currency) {
        feeLyt.addView(
            FeeView(
                this,
                getString(R.string.credit_amount),
                formattedAmount(0.0, currency)
            ), ViewUtils.linearMatchWrap()
        )
        feeLyt.addView(
            View(this).apply {
                setBackgroundColor(Theme.getColor("key_dividerGrey"))
            },
            ViewUtils.linearParams(MATCH_PARENT, Theme.dp(1f), 0f)
        )

        feeLyt.addView(
            FeeView(
                this,
                getString(R.string.total_credit),
                formattedAmount(0.0, currency)
            )
                .apply {
                    contentGravity(Gravity.END)
                    infoTv.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        22f
                    )
                },
            ViewUtils.linearMatchWrap()
        )
    }

    /**
     * Applies a picker choice. A forTopup pick takes only a profile source; if it equals the
     * current profile payer, the pay side and its limits are cleared so money is not moved into
     * the same account. A forPay pick sets either payer and clears the other, then revalidates the
     * amount already in the field.
     */
    private fun cardSelected(
        type: SelectSourceActivity.Companion.SelectionType,
        profileSource: ProfileSourceObject?,
        source: Pair<Source, Descriptions>?
    ) {
        when (type) {
            SelectSourceActivity.Companion.SelectionType.forTopup -> {
                profileSource?.let {
                    profileSourceForTopUp = it
                    topAccountView.showData(it)

                    if (it.id == profileSourceForPay?.id) {
                        sourceForPay = null
                        profileSourceForPay = null
                        payAccountView.prepareForReuse()
                        setSourceLimits(null, null)
                    }
                }
            }
            SelectSourceActivity.Companion.SelectionType.forPay -> {
                profileSource?.let {
                    sourceForPay = null
                    profileSourceForPay = it
                    payAccountView.showData(it)
                    currencyView.showData(it.currency)
                    setSourceLimits(it.source, it.currency)
                    paySum.setCurrency(it.currency)
                }
                source?.let { source ->
                    val sourceObj = source.first
                    sourceForPay = sourceObj
                    // The currency is read before profileSourceForPay is cleared, so a raw source
                    // keeps the previous payer's currency when it supports it. For example, a
                    // previous payer in EUR and a source with USD and EUR gives EUR; otherwise the
                    // source's first currency is used.
                    sourceCurrency = sourceObj.currencies.firstOrNull {
                        it == profileSourceForPay?.currency
                    } ?: sourceObj.currencies.firstOrNull()
                    profileSourceForPay = null
                    payAccountView.showData(sourceObj, source.second)
                    // USD is shown when the source lists no currencies, but sourceCurrency itself
                    // stays null.
                    currencyView.showData(sourceCurrency ?: Currency.USD)
                    paySum.setCurrency(sourceCurrency ?: Currency.USD)
                    setSourceLimits(sourceObj, sourceCurrency)
                }
                // Revalidation runs only when the field yields an amount.
                paySum.getAmountAsDouble()?.let {
                    validateSum(it)
                }
            }
        }
    }

    /**
     * Starts the top-up when Continue is tapped, and does nothing if the field yields no amount.
     * Payers are checked in the same order as in validateSum. A created intent is stored and
     * resolved; a failed request dismisses progress and shows the top-up error dialog.
     */
    private fun createPopupIntent() {
        paySum.getAmountAsDouble()?.let { amount ->
            progressDialog.show()
            val validate = amount

            val req = if (sourceForPay != null) {
                val source = sourceForPay!!
                // sourceCurrency wins; otherwise the source's first currency, and first() throws
                // when the list is empty.
                val currency = sourceCurrency ?: source.currencies.first()
                // A googlePay source goes to createGooglePay and yields no request, so nothing
                // below subscribes.
                if (source.type == "googlePay") {
                    createGooglePay(currency, validate.toFloat())
                    null
                } else {
                    getWalletKit(NCPCore.getInstance())
                        .controller
                        .requestIntentProfileSourceTopup(
                            SelectedSource(source = SelectedSource.Source(sourceForPay!!.id)),
                            SelectedSource(profileSource = SelectedSource.ProfileSource(profileSourceForTopUp!!.id)),
                            Amount(Amount.Debit(
                                    validate.intValue(currency),
                                    currency
                                )
                            )
                        )
                }
            } else if (profileSourceForPay != null) {
                val currency = profileSourceForPay!!.currency
                getWalletKit(NCPCore.getInstance())
                    .controller
                    .requestIntentProfileSourceTopup(
                        SelectedSource(profileSource = SelectedSource.ProfileSource(profileSourceForPay!!.id)),
                        SelectedSource(profileSource = SelectedSource.ProfileSource(profileSourceForTopUp!!.id)),
                        Amount(Amount.Debit(
                                validate.intValue(currency),
                                currency
                            )
                        )
                    )
            } else null

            req?.let {
                bag.add(
                    it.subscribe({ newIntent ->
                        runOnUiThread {
                            if (!isDestroyed && !isFinishing) {
                                intentObject = newIntent
                                resolveIntent(newIntent)
                            }
                        }
                    }, {
                        runOnUiThread {
                            if (!isDestroyed && !isFinishing) {
                                progressDialog.dismiss()
                                ViewUtils.showErrorDialog(
                                    this@TransferActivity,
                                    getString(R.string.topup),
                                    getString(R.string.topup_error)
                                )
                            }
                        }
                    })
                )
            }
        }
    }

    private fun createGooglePay(currency: Currency, amount: Float) {

    }

    private fun gatewayTokenizationSpecification(): JSONObject {
        return JSONObject().apply {
            put("type", "PAYMENT_GATEWAY")
            put("parameters", JSONObject(mapOf(
                "gateway" to "example",
                "gatewayMerchantId" to "exampleGatewayMerchantId"
            )))
        }
    }

    /**
     * Handles only GOOGLE_PAY_REQUEST_CODE. RESULT_OK reads PaymentData from the returned intent,
     * cancel does nothing, and RESULT_ERROR logs the status from AutoResolveHelper when there is
     * one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            GOOGLE_PAY_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK ->
                        data?.let { intent ->
                            PaymentData.getFromIntent(intent)
                        }

                    Activity.RESULT_CANCELED -> {
                    }

                    AutoResolveHelper.RESULT_ERROR -> {
                        AutoResolveHelper.getStatusFromIntent(data)?.let {
                            Log.e("loadPaymentData failed", "Error code: $it")
                        }
                    }
                }
            }
        }
    }

    /**
     * clear disposes every subscription in bag before the activity is torn down, so their
     * callbacks stop reaching views that are being destroyed.
     */
    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }
}
