/*
 * Runs a screen that checks a code sent to the account's phone number and, once the server accepts
 * it, marks the session trusted and turns on the passcode preference. A caller hands over a
 * send-code response through the companion's getInstance, which keeps it in a static field.
 * onCreate reads the wait time, code id and masked hint from that response, builds the views in
 * code, starts the resend countdown, focuses the code field and listens for SMS Retriever
 * broadcasts. Done in the options menu passes the typed code to validCode, whose success feeds
 * setTrusted and then exit. Resend goes through sendRequest, which refreshes codeId and waitTime
 * and restarts the timer.
 */
package us.jalrelin.app.ui.lock

import android.animation.LayoutTransition
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale
import java.util.regex.Pattern

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.EndpointError
import nexus.core.methods.auth.AuthSendCode
import nexus.core.methods.auth.AuthValidCode

import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class SetTrustedActivity : BaseActivity() {

    /**
     * Its text decides whether Done is visible, and it is the value sent for validation.
     */
    private lateinit var codeEdt: EditText
    private lateinit var resendTv: TextView
    private lateinit var passwordEdt: EditText

    /**
     * Holds each Rx subscription so onDestroy can drop pending callbacks. clear() leaves the
     * container usable, unlike dispose().
     */
    private val bag = CompositeDisposable()

    /**
     * Filled from the stored response at creation, and replaced with the new hint after a
     * successful resend.
     */
    lateinit var maskedHintTv: TextView

    /**
     * Seconds left before a resend is allowed. Any nonzero value blocks the resend click, and
     * enableSendLyt resets it to 0 when the countdown ends.
     */
    internal var waitTime = 0
    /**
     * Id of the most recently sent code. It must be non-null when Done is pressed, because
     * validCode asserts it with !!.
     */
    internal var codeId: String? = null

    /**
     * At most one countdown runs, because startTimer cancels the old one before creating a new
     * one.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.passcode_lock), true)

        val scrollView = ScrollView(this).apply {
            layoutParams = ViewUtils.frameMatchMatch()
            isVerticalScrollBarEnabled = false
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        setContentView(scrollView)

        // fillViewport stretches the column to the full height when the content is shorter than
        // the screen.
        scrollView.isFillViewport = true
        val typeface = AppUtils.getFont()
        val p10 = AndroidUtils.dp(10f)

        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.frameMatchWrap())
        mainLinear.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, AndroidUtils.dp(16f), 0, AndroidUtils.dp(16f))
            // Animates children of the column as they are added, removed or hidden.
            layoutTransition = LayoutTransition()
        }

        val sentCodeLyt = LinearLayout(this)
        sentCodeLyt.setPadding(p10, p10, p10, 0)
        mainLinear.addView(sentCodeLyt, ViewUtils.linearMatchWrap())
        sentCodeLyt.orientation = LinearLayout.VERTICAL

        val deviceImg = ImageView(this).apply {
            setImageResource(R.drawable.ic_letter)
            setColorFilter(theme.getColor("key_rowTextBlack"))
            adjustViewBounds = true
        }
        // The icon is fixed at 90dp high, and adjustViewBounds lets its width follow the image's
        // aspect ratio.
        val dvLp = ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtils.dp(90f), 0f).apply {
            gravity = Gravity.CENTER
        }
        sentCodeLyt.addView(deviceImg, dvLp)

        maskedHintTv = TextView(this)
        sentCodeLyt.addView(maskedHintTv, ViewUtils.linearMatchWrap())
        maskedHintTv.apply {
            gravity = Gravity.CENTER
            // Without info the hint stays empty until a resend supplies one.
            if(result?.info != null) {
                this.text = result?.info?.maskedHint
            }
            setTextColor(theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            this.typeface = typeface
            setPadding(0, p10, 0, AndroidUtils.dp(15f))
        }

        codeEdt = AppCompatEditText(this)
        val rLp = ViewUtils.linearParams(AndroidUtils.dp(170f), ViewGroup.LayoutParams.WRAP_CONTENT, 0f)
                .apply { gravity = Gravity.CENTER_HORIZONTAL }
        sentCodeLyt.addView(codeEdt, rLp)
        codeEdt.apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Digits only, at most 12 characters.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(editable: Editable) {}
                // Each edit rebuilds the options menu, so Done's visibility follows whether the
                // field is empty.
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    invalidateOptionsMenu()
                }
            })
            this.typeface = typeface
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            setHint(R.string.code)
            setTextColor(theme.getColor("key_rowTextBlack"))
            setHintTextColor(theme.getColor("key_greyColor"))
            gravity = Gravity.CENTER
        }

        val sentSmsDesc = TextView(this)
        sentCodeLyt.addView(sentSmsDesc, ViewUtils.linearMatchWrap())
        sentSmsDesc.apply {
            gravity = Gravity.CENTER
            setText(R.string.trust_help_text)
            setTextColor(theme.getColor("key_rowTextBlack"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            this.typeface = typeface
            setPadding(0, p10, 0, 0)
        }

        resendTv = TextView(this)
        val wLp = ViewUtils.linearMatchMatch().apply {
            setMargins(p10, AndroidUtils.dp(15f), p10, p10)
        }
        sentCodeLyt.addView(resendTv, wLp)
        resendTv.apply {
            setBackgroundResource(ViewUtils.selectableResId(this@SetTrustedActivity))
            setText(R.string.dont_received)
            isClickable = true
            setTextColor(theme.getColor("key_primaryColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            this.typeface = typeface
            gravity = Gravity.CENTER
            setPadding(0, AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f))
            // Clicks are ignored while a countdown is running or when no code id is known.
            // resendTv is also disabled during the countdown.
            setOnClickListener {
                if (waitTime == 0 && codeId != null) {
                    sendRequest()
                }
            }
        }

        // When no response is stored, the wait is 0 and the id is null, so the countdown is
        // skipped and resend clicks do nothing.
        waitTime = result?.time ?: 0
        codeId = result?.codeId

        // Order matters: startTimer needs resendTv and setFocus needs codeEdt, so both calls come
        // after the views are built.
        startTimer()
        setFocus()
        readCodeListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With a response, Done is shown only once at least one digit is typed. Without one (also
        // after the process was recreated) no password field is built, so Done stays hidden.
        val enable = if (result == null) {
            ::passwordEdt.isInitialized && passwordEdt.text.toString().trim { it <= ' ' }.isNotEmpty()
        } else {
            codeEdt.text.isNotEmpty()
        }
        // The item is added fresh on each call, and invalidateOptionsMenu from the text watcher
        // triggers that call.
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.delete)
            .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_done_black_24dp, this))
            .setVisible(enable).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_DONE) {
            if (result == null) {
                ViewUtils.hideSoftKeyboard(this, passwordEdt)
            } else {
                // The code field is passed as the view whose keyboard validCode hides.
                validCode(codeEdt, codeEdt.text.toString())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Example: a waitTime of 60 makes a 60 000 ms timer ticking every second, so the label counts
     * down until onFinish re-enables resend. A wait of zero or less skips the countdown and
     * enables resend at once.
     */
    internal fun startTimer() {
        if (waitTime > 0) {
            stopTimer()
            resendTv.isEnabled = false
            resendTv.setTextColor(theme.getColor("key_greyColor"))
            timer = object : CountDownTimer((waitTime * 1000).toLong(), 1000L) {
                override fun onTick(milliSec: Long) {
                    runOnUiThread {
                        // milliSec / 1000 is integer division, so the fraction is dropped before
                        // rounding; 59 800 ms shows 59.
                        val second = Math.round((milliSec / 1000).toFloat())
                        resendTv.text = String.format(Locale.getDefault(), "%d %s", second, getString(R.string.sec_before_resend))
                    }
                }

                override fun onFinish() {
                    runOnUiThread { enableSendLyt() }
                }
            }
            timer?.start()
        } else {
            enableSendLyt()
        }
    }

    /**
     * Restores the label and colour, and zeroes waitTime, which is what lets the resend click pass
     * its guard.
     */
    private fun enableSendLyt() {
        resendTv.setTextColor(theme.getColor("key_primaryColor"))
        resendTv.setText(R.string.dont_received)
        resendTv.isEnabled = true
        waitTime = 0
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun setFocus() {
        codeEdt.requestFocus()
        val imm = codeEdt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED opens the keyboard without a touch, and the cursor then moves past any text
        // already present.
        imm.showSoftInput(codeEdt, InputMethodManager.SHOW_FORCED)
        codeEdt.setSelection(codeEdt.text.length)
    }

    override fun onDestroy() {
        // The timer is cancelled before the views go away, so no tick updates them after
        // destruction. Clearing the bag drops network callbacks that are still pending.
        stopTimer()
        bag.clear()
        super.onDestroy()
    }

    /**
     * Makes two chained calls: the current account gives its primary number, then a code is
     * requested to that number over "PHONE". The progress dialog is dismissed on every path:
     * success, either failure, or no number. If the core is not connected, nothing happens and no
     * dialog appears.
     */
    private fun sendRequest() {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()

            bag.add(NCPCore.instance.getAccount().getCurrentAccount().subscribe({
                runOnUiThread {
                    val phone = it.primaryNumber
                    if (phone != null) {
                        bag.add(NCPCore.instance.getSession().requestSendCode(phone, "PHONE").subscribe({
                            runOnUiThread {
                                progressDialog.dismiss()
                                // The new response replaces the wait and the id, so the next Done
                                // validates against the fresh code and the countdown restarts.
                                waitTime = it.time
                                codeId = it.codeId

                                if(it.info != null) {
                                    maskedHintTv.text = it.info?.maskedHint
                                }

                                startTimer()
                            }
                        }) {
                            runOnUiThread {
                                progressDialog.dismiss()
                                ViewUtils.showDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), null)
                            }
                        })
                    } else {
                        runOnUiThread { progressDialog.dismiss() }
                    }
                }
            }) {
                runOnUiThread { progressDialog.dismiss() }
            })
        }
    }

    /**
     * The keyboard is hidden before the request. On success the progress dialog stays open while
     * setTrusted runs; success finishes the activity, and setTrusted dismisses the dialog only on
     * failure.
     */
    private fun validCode(view: View, code: String) {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            ViewUtils.hideSoftKeyboard(this, view)
            val session = NCPCore.instance.getSession()
            bag.add(session.requestValidCode(codeId!!, code).subscribe({
                runOnUiThread { setTrusted(it.referenceID) }
            }) {
                runOnUiThread {
                    progressDialog.dismiss()
                    val error = it as EndpointError
                    // Any error id other than the invalid-code one keeps the generic retry
                    // message.
                    var errorCode = nexus.chatui.R.string.request_error_repeat
                    // 300048: the entered confirmation code was rejected
                    if (error.id == AuthValidCode.Error.invalidCode) {
                        errorCode = R.string.error_confirm_code
                    }
                    val string = getString(errorCode)
                    ViewUtils.showErrorDialog(this, null, string, false)
                }
            })
        }
    }

    /**
     * referenceId comes from the validation response. Success stores pref_use_pass as true, clears
     * MainController.leftApp and returns RESULT_OK. When the core is disconnected, this only
     * dismisses the dialog that validCode opened.
     */
    fun setTrusted(referenceId: String) {
        if (AppUtils.isCoreConnected(this)) {
            bag.add(NCPCore.instance.getSession().requestSetTrusted(referenceId).subscribe({
                Prefs.setBoolPref("pref_use_pass", true)
                MainController.leftApp = false
                exit()
            }) {
                progressDialog.dismiss()
                val string = getString(nexus.chatui.R.string.request_error_repeat)
                ViewUtils.showErrorDialog(this, null, string, false)
            })
        } else {
            progressDialog.dismiss()
        }
    }

    /**
     * Receives the result of the SMS consent screen. The pattern takes the first run of digits,
     * with an optional leading minus: "Your code 48213 expires in 5 minutes" yields "48213".
     * Setting the text fires the watcher, so Done appears, but the user still has to press it. A
     * missing message makes matcher throw, and the catch logs it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == READ_SMS_REQUEST) {
            try {
                // Take the first number found in the consented SMS as the code
                val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                val p = Pattern.compile("-?\\d+")
                val m = p.matcher(message)
                if (m.find()) {
                    codeEdt.setText(m.group())
                    ViewUtils.hideSoftKeyboard(this, codeEdt)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Only API 26 and above get automatic reading, since the registerReceiver overload that takes
     * flags exists from that level on. The receiver accepts broadcasts only from senders that hold
     * SmsRetriever.SEND_PERMISSION.
     */
    private fun readCodeListener() {
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On success, ask the user for consent to read the SMS
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    try {
                        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                            val extras = intent.extras
                            // A null status or any non-success code, such as a timeout, is
                            // ignored.
                            val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status?
                            if (status != null && status.statusCode == CommonStatusCodes.SUCCESS) {
                                val messageIntent = extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                                if (messageIntent != null) {
                                    // The consent screen's answer arrives in onActivityResult
                                    // under READ_SMS_REQUEST.
                                    startActivityForResult(messageIntent, READ_SMS_REQUEST)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        }
    }

    /**
     * Sets the result on the parent when this activity is embedded in one, otherwise on itself,
     * then finishes. The empty Intent carries no data.
     */
    private fun exit() {
        val intent = Intent()
        if (parent == null) {
            setResult(Activity.RESULT_OK, intent)
        } else {
            parent.setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    companion object {

        /**
         * Static, so it is shared by every instance and survives recreation of the activity, but
         * not the loss of the process. Each getInstance call overwrites it.
         */
        private var result : AuthSendCode.Response? = null

        private const val MENU_DONE = 101

        /**
         * Request code that callers see in their own onActivityResult.
         */
        private const val OPEN_CODE = 202

        /**
         * Starts the screen rather than returning it. The response is stored before the launch so
         * that onCreate can read it, and the caller later gets RESULT_OK from exit under
         * OPEN_CODE.
         */
        fun getInstance(activity: Activity, result: AuthSendCode.Response?) {
            val intent = Intent(activity, SetTrustedActivity::class.java)
            this.result = result
            activity.startActivityForResult(intent, OPEN_CODE)
        }

        /**
         * Links the consent activity's result back to onActivityResult.
         */
        private const val READ_SMS_REQUEST = 2
    }
}
