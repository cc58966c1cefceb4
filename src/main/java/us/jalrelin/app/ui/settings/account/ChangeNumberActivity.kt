/*
 * Runs a screen that changes the signed-in account's phone number in two steps. The first panel
 * collects a country and a local number; the second collects a four-digit verification code.
 * Pressing Continue confirms the number in a dialog, then calls checkPhone, sendCode, validCode
 * and setPhone in that order, each step starting the next from its success callback. The activity
 * then returns RESULT_OK and finishes. A countdown gates the resend link. When the SMS User
 * Consent flow returns a message, the code boxes are filled automatically. All network
 * subscriptions go into one CompositeDisposable, which is cleared in onDestroy.
 */
package us.jalrelin.app.ui.settings.account

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.util.Linkify
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.setPadding

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale
import java.util.regex.Pattern

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectCountryDialog
import nexus.appui.utils.AnimationUtil
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.EndpointError
import nexus.core.methods.Platforms
import nexus.core.methods.account.SetPhone

import us.jalrelin.app.Constants
import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.CountryDetector
import us.jalrelin.app.utils.PhoneNumUtils

/**
 * The whole view tree is built in code inside onCreate, so the lateinit view fields are safe to
 * use only after onCreate has run past their assignments.
 */
class ChangeNumberActivity : BaseActivity() {
    private lateinit var enterNumberLyt: LinearLayout
    private lateinit var bottomLyt: LinearLayout
    private lateinit var countryTv: TextView
    private lateinit var flagTv: ChatTextView
    private lateinit var countryCodeTv: TextView
    private lateinit var phoneNumberEdt: EditText
    private lateinit var continueBtn: Button

    private lateinit var sentCodeLyt: LinearLayout
    private lateinit var sentCodeDesc: TextView
    private lateinit var sentNumberTv: TextView
    private lateinit var edtsLyt: LinearLayout
    /**
     * Holds the four single-digit code boxes in left-to-right order. The text watcher, key
     * listener, validCode and the SMS autofill all rely on this order.
     */
    private var edts = ArrayList<EditText>()
    private lateinit var deviceImg: ImageView
    private lateinit var resendTv: TextView

    /**
     * Stays null until a country is detected or picked. Continue refuses to proceed while it is
     * null, and later steps dereference it with !!.
     */
    private var country: Country? = null
    /**
     * Keeps the current formatting watcher so setCountry can detach it before attaching a new one
     * for another region.
     */
    private var phoneWatcher: TextWatcher? = null
    /**
     * Becomes true once the code panel has replaced the number panel. A repeated sendCode then
     * skips the slide animation, and back navigation returns to the number panel instead of
     * closing.
     */
    private var secondLytShowed = false
    private var timer: CountDownTimer? = null
    /**
     * When false, the code-box text watchers ignore changes, which lets clearCodeEdts empty every
     * box without moving focus or triggering validation.
     */
    private var edtFocusEnabled = true

    /**
     * Comes from the last successful requestSendCode response and is required by validCode.
     */
    private var codeId: String? = null
    /**
     * Holds the number as country code plus the typed digits, passed through formatPhoneNumber. It
     * is used by sendCode, setPhone and the code panel's display.
     */
    private var phoneNumber: String? = null
    /**
     * Seconds before a resend is allowed, taken from the send-code response. The resend click only
     * acts while this is 0, and the timer's onFinish resets it to 0.
     */
    private var waitTime: Int = 0

    /**
     * Collects every request subscription so that onDestroy can dispose any still pending.
     */
    private val bag = CompositeDisposable()

    /**
     * Builds both panels at once and hides the code panel. Visibility switches then move between
     * them, so views keep their state when the user goes back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.change_number), true)
        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewUtils.frameMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.setBackgroundColor(theme.getColor("key_whiteBackground"))
        scrollView.isFillViewport = true
        scrollView.fitsSystemWindows = true
        setContentView(scrollView, ViewUtils.frameMatchMatch())

        val typeface = AppUtils.getFont()
        val p15 = AndroidUtils.dp(10f)

        val rootLyt = LinearLayout(this)
        scrollView.addView(rootLyt, ViewUtils.scrollMatchMatch())
        rootLyt.orientation = LinearLayout.VERTICAL
        rootLyt.setPadding(AndroidUtils.dp(20f))
        // LayoutTransition animates the panels' visibility changes inside this layout, in addition
        // to the explicit slide animations.
        rootLyt.layoutTransition = LayoutTransition()

        enterNumberLyt = LinearLayout(this)
        enterNumberLyt.setPadding(0, p15, 0, 0)
        rootLyt.addView(enterNumberLyt, ViewUtils.linearMatchWrap())
        enterNumberLyt.orientation = LinearLayout.VERTICAL

        val phoneLyt = LinearLayout(this)
        enterNumberLyt.addView(phoneLyt, ViewUtils.linearMatchWrap())
        phoneLyt.orientation = LinearLayout.VERTICAL
        phoneLyt.visibility = View.VISIBLE

        val numberTv = TextView(this)
        phoneLyt.addView(numberTv, ViewUtils.linearMatchWrap())
        numberTv.gravity = Gravity.CENTER
        numberTv.setText(R.string.change_number)
        numberTv.setTextColor(theme.getColor("key_rowTextBlack"))
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        numberTv.typeface = typeface
        numberTv.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))

        val numberdesc = TextView(this)
        phoneLyt.addView(numberdesc, ViewUtils.linearMatchWrap())
        numberdesc.gravity = Gravity.CENTER
        numberdesc.setText(R.string.login_country_desc)
        numberdesc.setTextColor(theme.getColor("key_rowTextBlack"))
        numberdesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        numberdesc.typeface = typeface
        numberdesc.setPadding(0, 0, 0, AndroidUtils.dp(15f))

        // Opens the country picker. The chosen country goes through setCountry, which updates the
        // labels and the formatting watcher.
        val countryListener = OnClickListener {
            SelectCountryDialog.getInstance(this).showCountries(object : SelectCountryDialog.CountryListener {
                override fun countrySelected(country: Country) {
                    setCountry(country)
                }

            })
        }

        val topLine = View(this)
        phoneLyt.addView(topLine, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        topLine.setBackgroundColor(theme.getColor("key_dividerGrey"))


        val countryLyt = LinearLayout(this)
        phoneLyt.addView(countryLyt, LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(48f))
        countryLyt.orientation = LinearLayout.HORIZONTAL
        countryLyt.setBackgroundResource(ViewUtils.selectableResId(this))
        countryLyt.isClickable = true
        countryLyt.isFocusable = true
        countryLyt.gravity = Gravity.CENTER
        countryLyt.setOnClickListener(countryListener)

        val codeDv = View(this)
        phoneLyt.addView(codeDv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        codeDv.setBackgroundColor(theme.getColor("key_dividerGrey"))


        flagTv = ChatTextView(this)
        countryLyt.addView(flagTv, ViewUtils.linearWrapWrap())
        flagTv.setPadding(0, 0, p15, 0)
        flagTv.setEmojiSize(AndroidUtils.dp(30f))
        // This initial flag text remains until setCountry replaces it with the selected country's
        // flag.
        flagTv.text = "\uD83C\uDDF9\uD83C\uDDEF"

        countryTv = TextView(this)
        countryLyt.addView(countryTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        countryTv.isClickable = false
        countryTv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        countryTv.setText(R.string.select_country)
        countryTv.setTextColor(theme.getColor("key_rowTextBlack"))
        countryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        countryTv.typeface = typeface

        val numberLyt = LinearLayout(this)
        phoneLyt.addView(numberLyt, LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(48f))
        numberLyt.orientation = LinearLayout.HORIZONTAL

        countryCodeTv = TextView(this)
        numberLyt.addView(countryCodeTv, ViewUtils.linearWrapWrap())
        countryCodeTv.isFocusable = true
        countryCodeTv.isClickable = true
        countryCodeTv.setPadding(0, 0, p15, 0)
        countryCodeTv.isFocusableInTouchMode = true
        countryCodeTv.gravity = Gravity.CENTER
        countryCodeTv.setTextColor(theme.getColor("key_rowTextBlack"))
        countryCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        countryCodeTv.typeface = typeface


        // The code prefix sits in its own TextView, so this field holds only the local part of the
        // number.
        phoneNumberEdt = EditText(this)
        numberLyt.addView(phoneNumberEdt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        phoneNumberEdt.setHint(R.string.phone_number_hint)
        phoneNumberEdt.setHintTextColor(AndroidUtils.getColorResource(R.color.color_text_secondary))
        phoneNumberEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        phoneNumberEdt.setHintTextColor(theme.getColor("key_greyColor"))
        phoneNumberEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        phoneNumberEdt.isSingleLine = true
        phoneNumberEdt.setEms(9)
        phoneNumberEdt.typeface = typeface
        phoneNumberEdt.setSelectAllOnFocus(true)
        phoneNumberEdt.inputType = InputType.TYPE_CLASS_PHONE
        phoneNumberEdt.setBackgroundColor(AndroidUtils.getColorResource(R.color.transparent))
        // Caps input at 20 characters, including the separators added by the formatting watcher.
        phoneNumberEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))


        val divider1 = View(this)
        phoneLyt.addView(divider1, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        divider1.setBackgroundColor(theme.getColor("key_dividerGrey"))

        // After request code
        sentCodeLyt = LinearLayout(this)
        // The code panel starts GONE and is shown only from sendCode's success callback.
        sentCodeLyt.setPadding(p15, 0, p15, 0)
        rootLyt.addView(sentCodeLyt, ViewUtils.linearMatchWrap())
        sentCodeLyt.orientation = LinearLayout.VERTICAL
        sentCodeLyt.visibility = View.GONE

        deviceImg = ImageView(this)
        deviceImg.setImageResource(R.drawable.ic_iphone)
        deviceImg.adjustViewBounds = true
        val dvLp = ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtils.dp(70f), 0f)
        dvLp.gravity = Gravity.CENTER
        sentCodeLyt.addView(deviceImg, dvLp)

        sentNumberTv = TextView(this)
        sentCodeLyt.addView(sentNumberTv, ViewUtils.linearMatchWrap())
        sentNumberTv.gravity = Gravity.CENTER
        sentNumberTv.setTextColor(theme.getColor("key_rowTextBlack"))
        sentNumberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        sentNumberTv.typeface = typeface
        sentNumberTv.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))

        sentCodeDesc = TextView(this)
        sentCodeLyt.addView(sentCodeDesc, ViewUtils.linearMatchWrap())
        sentCodeDesc.gravity = Gravity.CENTER
        sentCodeDesc.setText(R.string.we_sent_sms)
        sentCodeDesc.setTextColor(theme.getColor("key_rowTextBlack"))
        sentCodeDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        sentCodeDesc.typeface = typeface
        sentCodeDesc.setPadding(0, 0, 0, AndroidUtils.dp(15f))

        edtsLyt = LinearLayout(this)
        val edtsLp = ViewUtils.linearWrapWrap()
        edtsLp.gravity = Gravity.CENTER_HORIZONTAL
        sentCodeLyt.addView(edtsLyt, edtsLp)
        edtsLyt.orientation = LinearLayout.HORIZONTAL
        edtsLyt.setPadding(0, p15, 0, AndroidUtils.dp(20f))
        edtsLyt.gravity = Gravity.CENTER

        // Add Edts
        for (i in 1..4) {
            // Creates four boxes, each limited to one numeric character. Their count matches the
            // loop range, and autofill and validation use edts.size and joinToString over the same
            // list.
            val edtLp = ViewUtils.linearParams(50, 67)
            edtLp.setMargins(AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f), 0)
            val edt = EditText(this)
            edts.add(edt)
            edtsLyt.addView(edt, edtLp)
            edt.maxLines = 1
            edt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
            edt.background = AndroidUtils.edtSelector()
            edt.gravity = Gravity.CENTER
            edt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
            edt.inputType = InputType.TYPE_CLASS_NUMBER
            edt.setTextColor(theme.getColor("key_rowTextBlack"))
            edt.typeface = typeface
            // Each box gets its own watcher and key listener instance. Both act on the shared edts
            // list rather than on the single box.
            edt.addTextChangedListener(textWatcher())
            edt.setOnKeyListener(keyListener())
        }

        resendTv = TextView(this)
        val wLp = ViewUtils.linearMatchMatch()
        wLp.setMargins(p15, AndroidUtils.dp(15f), p15, p15)
        sentCodeLyt.addView(resendTv, wLp)
        resendTv.setBackgroundResource(ViewUtils.selectableResId(this))
        resendTv.setText(R.string.dont_received)
        resendTv.isClickable = true
        resendTv.setTextColor(theme.getColor("key_primaryColor"))
        resendTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        resendTv.typeface = typeface
        resendTv.gravity = Gravity.CENTER
        resendTv.setPadding(0, AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f))
        // Ignores taps while waitTime is above 0. The progress dialog shown here is dismissed in
        // both of sendCode's callbacks.
        resendTv.setOnClickListener {
            if (waitTime == 0) {
                progressDialog.show()
                sendCode()
            }
        }

        //Bottom Lyt
        bottomLyt = LinearLayout(this)
        bottomLyt.orientation = LinearLayout.VERTICAL
        // A height of 0 with weight 1 lets this layout take the remaining vertical space, and
        // bottom gravity pins the button and terms to the bottom.
        rootLyt.addView(bottomLyt, ViewUtils.linearParams(-1, 0, 1f))
        bottomLyt.gravity = Gravity.BOTTOM
        bottomLyt.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))

        continueBtn = Button(this)
        bottomLyt.addView(continueBtn, ViewUtils.linearParams(-1, AndroidUtils.dp(47f), 0f))
        continueBtn.isAllCaps = false
        continueBtn.gravity = Gravity.CENTER
        continueBtn.setText(R.string.continue_text)
        continueBtn.setTextColor(Color.WHITE)
        continueBtn.background = AndroidUtils.btnSelector(Theme.addTrans(Theme.getColor("key_primaryColor"), 90))
        continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // Proceeds only when the trimmed text has at least 9 characters and a country is set. The
        // length counts any separators inserted by the formatting watcher.
        continueBtn.setDebounceClickListener {
            if (phoneNumberEdt.text.toString().trim().length >= 9 && country != null) {
                //check number
                val phone = country!!.numberCode + phoneNumberEdt.text
                // The display string is used only in the confirmation dialog. The number stored
                // for the requests is built separately when the user confirms.
                val displayNumber = PhoneNumUtils.getNumberToDisplay(phone, country!!.code)
                val b = ViewUtils.getAlertDialog(this, resources.getString(R.string.number_test), "${resources.getString(R.string.your_number)} $displayNumber")
                b.setNegativeButton(R.string.edit) { dialogInterface, _ -> dialogInterface.cancel() }
                // On confirmation, stores the formatted full number and starts the availability
                // check. Edit just cancels the dialog and leaves the number as typed.
                b.setPositiveButton(R.string.ok) { _, _ ->
                    phoneNumber = "${country!!.numberCode}${phoneNumberEdt.text}"
                    phoneNumber = PhoneNumUtils.formatPhoneNumber(phoneNumber!!, true, country!!.code)
                    checkPhone()
                }
                dialog = b.create()
                dialog!!.show()
            } else {
                ViewUtils.showErrorDialog(this, resources.getString(R.string.number_test), resources.getString(R.string.select_country_and_phone), false)
            }
        }

        val termsTv = TextView(this)
        bottomLyt.addView(termsTv, ViewUtils.linearMatchWrap())
        termsTv.gravity = Gravity.CENTER
        termsTv.text = Html.fromHtml(getString(R.string.login_terms))
        termsTv.isClickable = true
        termsTv.linksClickable = true
        termsTv.autoLinkMask = Linkify.WEB_URLS
        termsTv.setTextColor(theme.getColor("key_rowTextBlack"))
        termsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        termsTv.typeface = typeface
        termsTv.setPadding(p15, p15, p15, 0)
        // A tap anywhere on the terms text opens the privacy URL in an external viewer.
        termsTv.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(Constants.privacyUrl)
            startActivity(i)
        }

        //get user prefered country
        val iso = CountryDetector.getInstance(this).currentCountryIso
        // Preselects a country only when the detector returns a non-empty ISO code. Otherwise the
        // user must pick one before Continue works.
        if (!TextUtils.isEmpty(iso)) {
            country = Country.getCountryByCode(this, iso)
            setCountry(country!!)
        }

        // Registers the SMS consent receiver once per activity creation. It acts only while the
        // code panel is visible.
        readCodeListener()
    }

    /**
     * Requests a verification code for phoneNumber. Success stores codeId and waitTime, shows
     * either the device that received the code or the formatted number, switches to the code panel
     * if needed, starts the resend countdown and begins listening for SMS consent. Failure only
     * dismisses the progress dialog and shows a retry message. Without a core connection it just
     * dismisses the dialog.
     */
    private fun sendCode() {
        // Send code to API
        if (AppUtils.isCoreConnected(this)) {
            bag.add(getSession(NCPCore.getInstance())
                    .requestSendCode(phoneNumber, "PHONE")
                    .subscribe({
                        progressDialog.dismiss()
                        codeId = it.codeId
                        waitTime = it.time
                        // Shows device details only when both the platform and the device name are
                        // present. Any platform other than Android or iOS gets the desktop icon.
                        if (it.info?.platform != null && it.info!!.deviceName != null) {
                            val platform = it.info!!.platform
                            if (platform == Platforms.ANDROID.value) {
                                deviceImg.setImageResource(R.drawable.ic_android)
                            } else if (platform == Platforms.IOS.value) {
                                deviceImg.setImageResource(R.drawable.ic_iphone)
                            } else {
                                deviceImg.setImageResource(R.drawable.ic_desktop)
                            }
                            sentCodeDesc.setText(R.string.check_device)
                            sentNumberTv.text = it.info!!.deviceName
                            deviceImg.visibility = View.VISIBLE
                        } else {
                            deviceImg.visibility = View.VISIBLE
                            sentNumberTv.text = PhoneNumUtils.getNumberToDisplay(phoneNumber, country!!.code)
                            sentCodeDesc.setText(R.string.we_sent_sms)
                        }

                        // Runs only on the first successful send. A resend from the code panel
                        // keeps the current panel and just restarts the timer.
                        if (!secondLytShowed) {
                            invalidateOptionsMenu()
                            bottomLyt.visibility = View.GONE
                            AnimationUtil.slideOutToLeft(this, enterNumberLyt)
                            enterNumberLyt.visibility = View.GONE
                            AnimationUtil.slideInFromRight(this, sentCodeLyt)
                            sentCodeLyt.visibility = View.VISIBLE
                            secondLytShowed = true
                            // Moves focus to the first code box and forces the soft keyboard up.
                            setFocus(edts[0])
                        }

                        startTimer()

                        // Start listening for SMS User Consent broadcasts
                        val client = SmsRetriever.getClient(this)
                        // A null sender lets consent requests cover messages from any sender. The
                        // resulting broadcast is handled by the receiver from readCodeListener.
                        client.startSmsUserConsent(null)

                    }, {
                        progressDialog.dismiss()
                        ViewUtils.showDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), null)
                    }))

        } else {
            progressDialog.dismiss()
        }
    }

    /**
     * Called by the text watcher once all four boxes hold a digit. Validates the joined code
     * against codeId. Success passes the returned reference ID to setPhone, and failure clears the
     * boxes, keeps focus handling on and shakes the row.
     */
    private fun validCode() {
        ViewUtils.hideSoftKeyboard(this, edts[0])
        //join edts value
        val code = edts.joinToString(separator = "") { it.text.toString() }
        // Validate code with API
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(getSession(NCPCore.getInstance()).requestValidCode(codeId!!, code)
                    .subscribe({
                        setPhone(it.referenceID)
                    }, {
                        progressDialog.dismiss()
                        clearCodeEdts(true)
                    }))
        }
    }

    /**
     * Applies the new number using the session reference from validCode. The progress dialog from
     * validCode is still showing and is made non-cancelable here, so the request cannot be
     * abandoned mid-way. On success, tapping OK on the confirmation dialog finishes the activity
     * with RESULT_OK. On failure, the error ID picks one of three messages.
     */
    private fun setPhone(sessionID: String) {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.setCancelable(false)
            bag.add(getAccount(NCPCore.getInstance()).requestSetPhone(sessionID, phoneNumber!!, "MAIN")
                    .subscribe({
                        progressDialog.dismiss()
                        val alertDialog = ViewUtils.getAlertDialog(this, null, getString(R.string.your_number_changed))
                        alertDialog.setNegativeButton(R.string.ok, DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            success()
                        }).create().show()
                    }, { ex ->
                        progressDialog.dismiss()
                        val e = ex as EndpointError
                        // Starts with the generic retry message and overrides it only for the two
                        // known SetPhone errors.
                        var errorCode = nexus.chatui.R.string.request_error_repeat
                        if (e.id == SetPhone.Error.phoneExists) {
                            errorCode = R.string.number_already_in_use
                        } else if (e.id == SetPhone.Error.wrongPhoneFormat) {
                            errorCode = R.string.wrong_number
                        }
                        ViewUtils.showErrorDialog(this, getString(R.string.change_number), getString(errorCode), false)
                    }))
        }
    }

    /**
     * When this activity is hosted inside a parent activity, the result is set on the parent so
     * the original caller receives it.
     */
    private fun success() {
        val data = Intent()
        if (parent == null) {
            setResult(Activity.RESULT_OK, data)
        } else {
            parent.setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    /**
     * Asks whether phoneNumber is already registered. True means the number is taken, so an error
     * is shown. False continues to sendCode, which dismisses the progress dialog itself. Both
     * callbacks skip UI work if the activity was destroyed meanwhile.
     */
    private fun checkPhone() {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(getAccount(NCPCore.getInstance())
                    .requestCheckAvailable(phoneNumber!!, "PHONE")
                    .subscribe({
                        if (!isDestroyed) {
                            if (it) {
                                progressDialog.dismiss()
                                ViewUtils.showErrorDialog(this, getString(R.string.change_number)
                                        , getString(R.string.number_already_in_use), false)
                            } else {
                                sendCode()
                            }
                        }
                    }, {
                        if (!isDestroyed) {
                            progressDialog.dismiss()
                            ViewUtils.showErrorDialog(this, getString(R.string.change_number)
                                    , getString(nexus.chatui.R.string.request_error_repeat), false)
                        }
                    }))
        }
    }

    /**
     * Does nothing when waitTime is 0, leaving resend enabled. Otherwise it cancels any previous
     * timer, disables the link and counts down. For example, waitTime 60 gives a 60000 ms timer
     * ticking every 1000 ms.
     */
    private fun startTimer() {
        if (waitTime > 0) {
            stopTimer()
            //disable resend tv until the timer finishes
            resendTv.isEnabled = false
            resendTv.setTextColor(theme.getColor("key_greyColor"))
            timer = object : CountDownTimer((waitTime * 1000).toLong(), 1000) {
                override fun onTick(mil: Long) {
                    runOnUiThread {
                        // Integer division happens before rounding, so a tick with 4999 ms left
                        // shows 4.
                        val sec = Math.round((mil / 1000).toFloat())
                        resendTv.text = String.format(Locale.getDefault(), "%d %s", sec, getString(R.string.sec_before_resend))
                    }
                }

                // Re-enables resend and zeroes waitTime, which is the condition the resend click
                // checks.
                override fun onFinish() {
                    runOnUiThread {
                        resendTv.setTextColor(theme.getColor("key_primaryColor"))
                        resendTv.isEnabled = true
                        resendTv.setText(R.string.dont_received)
                        waitTime = 0
                    }
                }

            }
            timer!!.start()
        }
    }

    /**
     * Cancels and drops the timer so that a later startTimer, back navigation or destroy leaves no
     * countdown running.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * From the code panel, back returns to number entry. It restores the Continue area, clears the
     * code boxes without focus jumps and stops the countdown. Only from the number panel does it
     * close the activity.
     */
    override fun onBackPressed() {
        if (secondLytShowed) {
            AnimationUtil.slideOutToLeft(this, sentCodeLyt)
            sentCodeLyt.visibility = View.GONE
            AnimationUtil.slideInFromRight(this, enterNumberLyt)
            enterNumberLyt.visibility = View.VISIBLE
            secondLytShowed = false
            clearCodeEdts(false)
            bottomLyt.visibility = View.VISIBLE
            invalidateOptionsMenu()
            stopTimer()
        } else
            super.onBackPressed()
    }

    /**
     * Updates the country labels and swaps the formatting watcher to the new country's region.
     * Removing the old watcher first keeps exactly one formatter on the field. Any exception is
     * logged and the remaining steps are skipped.
     */
    fun setCountry(country: Country) {
        try {
            this.country = country
            countryCodeTv.text = country.numberCode
            countryTv.text = country.name
            flagTv.text = country.flag
            phoneWatcher?.let { phoneNumberEdt.removeTextChangedListener(it) }
            phoneWatcher = PhoneNumberFormattingTextWatcher(country.code)
            phoneNumberEdt.addTextChangedListener(phoneWatcher)
        } catch (e: Exception) {
            Log.e(TAG, "setCountry: ", e)
        }

    }

    /**
     * Forces the keyboard open for the focused box, because requestFocus alone does not show it.
     */
    private fun setFocus(edt: EditText) {
        edt.requestFocus()
        val imm: InputMethodManager = edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edt, InputMethodManager.SHOW_FORCED)
    }


    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Handles the SMS consent result. It takes the first match of an optional minus followed by
     * digits and writes one character per box, up to four. For "Code 1234", each setText fires the
     * watcher, so boxes 1 to 3 move focus to the next empty box and the fourth calls validCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == READ_SMS_REQUEST) {
                // Obtain the SMS message from the result
                try {
                    val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                    // Extract the one-time code from the message and fill the code fields
                    val p = Pattern.compile("-?\\d+")
                    val m = p.matcher(message)
                    if (m.find()) {
                        // Autofill applies only while the code panel is visible. A result arriving
                        // after going back is ignored.
                        if (sentCodeLyt.visibility == View.VISIBLE) {
                            val code = m.group()
                            for ((index, digit) in code.withIndex()) {
                                if (index < edts.size) {
                                    edts[index].setText(digit.toString())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stops the countdown so its callbacks no longer touch this screen, and disposes all in-flight
     * requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        bag.clear()
    }


    /**
     * When a box is cleared, focus jumps to the first empty box. When a box gains a digit, focus
     * moves to the first empty box, and if none is left the code is submitted. With boxes
     * "1","2","","" and a digit typed in the third, focus goes to the fourth.
     */
    private fun textWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (edtFocusEnabled) {
                    var edt: EditText? = null
                    if (s.isEmpty()) {
                        // focus the first empty edt
                        for (edit: EditText in edts) {
                            if (edit.text.isEmpty()) {
                                edt = edit
                                break
                            }
                        }
                        edt?.requestFocus()
                    } else {
                        // focus the first empty edt, or validate when all are filled
                        for (edit: EditText in edts) {
                            if (edit.text.isEmpty()) {
                                edt = edit
                                break
                            }
                        }
                        if (edt != null) {
                            edt.requestFocus()
                        } else {
                            //valid
                            validCode()
                        }
                    }
                }
            }
        }
    }

    /**
     * On a Delete key-down, a filled box is cleared in place. An empty box clears the previous box
     * and moves focus back to it, so with "1","2","","" and focus on the third, Delete empties the
     * second. Returning false still lets the default key handling run.
     */
    private fun keyListener(): OnKeyListener {
        return OnKeyListener { view, keyCode, event ->
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val edt = view as EditText
                    if (edt.text.isEmpty()) {
                        // back current number to prev
                        val p = edts.indexOf(edt)
                        if (p > 0) {
                            edts[p - 1].setText("")
                            edts[p - 1].requestFocus()
                        }
                    } else {
                        edt.setText("")
                    }
                }
            }
            false
        }
    }

    /**
     * Passing false suppresses watcher focus changes while the boxes empty, and the flag is always
     * restored to true afterwards. The row then shakes horizontally over 500 ms with shrinking
     * offsets, ending at 0.
     */
    private fun clearCodeEdts(withFocus: Boolean) {
        progressDialog.dismiss()
        edtFocusEnabled = withFocus
        for (edt in edts) {
            edt.text.clear()
        }
        edtFocusEnabled = true

        ObjectAnimator.ofFloat(edtsLyt, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500).start()
    }

    /* Read SMS Code */
    private fun readCodeListener() {
        // Registers only on Android O and later. The broadcast must come from a sender holding the
        // SmsRetriever send permission. On SUCCESS with the code panel visible, it launches the
        // consent intent, whose result arrives in onActivityResult under READ_SMS_REQUEST.
        var intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    try {
                        if (sentCodeLyt.visibility == View.VISIBLE) {
                            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                                val extras = intent.extras
                                val smsRetrieverStatus = extras!![SmsRetriever.EXTRA_STATUS] as Status

                                when (smsRetrieverStatus.statusCode) {
                                    CommonStatusCodes.SUCCESS -> {
                                        // Get consent intent
                                        val consentIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                                        consentIntent?.let {
                                            startActivityForResult(consentIntent, READ_SMS_REQUEST)
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, intentFilter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED)
        }
    }

    companion object {
        /**
         * Request code used for the SMS consent activity and matched in onActivityResult.
         */
        private const val READ_SMS_REQUEST = 2
        /**
         * Request code used by getInstance, so callers can recognise this screen's RESULT_OK in
         * their own onActivityResult.
         */
        const val RESULT_CODE = 5555
        private const val TAG = "ChangeNumberActivity"

        /**
         * Starts this screen for a result from the given activity. Despite the name, it returns
         * nothing.
         */
        fun getInstance(activity: Activity) {
            val intent = Intent(activity, ChangeNumberActivity::class.java)
            activity.startActivityForResult(intent, RESULT_CODE)
        }
    }

}
