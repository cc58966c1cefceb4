/*
 * Confirms a password change with a one-time code. The starting screen calls getInstance, which
 * puts the new password in an Intent extra and keeps the send-code response in a companion field.
 * onCreate builds the code-entry views, copies waitTime and codeId from that response, and starts
 * a countdown that keeps the resend link disabled. Typing shows the done item, and pressing it
 * runs validCode, whose referenceID is passed to setPassword. Every request is added to bag, and
 * onDestroy clears bag and cancels the timer.
 */
package us.jalrelin.app.ui.settings

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale

import kotlin.math.roundToLong

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.EndpointError
import nexus.core.methods.auth.AuthSendCode
import nexus.core.methods.auth.AuthValidCode

import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class SetPasswordActivity : BaseActivity(false) {

    private lateinit var resendTv: TextView
    private lateinit var maskedHintTv: TextView
    private lateinit var codeEdt: EditText
    /**
     * Seconds left before a resend is allowed; the resend click handler acts only when this is 0,
     * and enableSendLyt resets it to 0 when the countdown ends.
     */
    private var waitTime: Int = 0
    private lateinit var password: String
    /**
     * Code id from the latest send-code response, replaced on each resend; validCode asserts it is
     * non-null when passing it with the typed code.
     */
    private var codeId: String? = null
    /**
     * Collects every request subscription so onDestroy can dispose of those still pending in one
     * call.
     */
    private val bag = CompositeDisposable()
    /**
     * Holds the running countdown so stopTimer can cancel it before a new one starts or when the
     * screen is destroyed.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.set_password), true)
        // A missing extra becomes an empty string, which the next check treats the same as a
        // missing response.
        password = intent.getStringExtra(PASSWORD) ?: ""

        // result is the companion field set by getInstance; without both it and a password there
        // is nothing to confirm, so the screen closes before building any views.
        if (TextUtils.isEmpty(password) || result == null) {
            finish()
            return
        }

        val scrollView = ScrollView(this).apply {
            layoutParams = ViewUtils.frameMatchMatch()
            isVerticalScrollBarEnabled = false
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        setContentView(scrollView)
        // Lets the content stretch to the full scroll height when it is shorter than the screen.
        scrollView.isFillViewport = true

        val font = AppUtils.getFont()
        val padding10 = AndroidUtils.dp(10f)

        val mainLinear = LinearLayout(this).apply {
            scrollView.addView(this, ViewUtils.frameMatchWrap())
            orientation = LinearLayout.VERTICAL
            setPadding(0, AndroidUtils.dp(16f), 0, AndroidUtils.dp(16f))
            // Animates layout changes among the children, such as the resend text changing.
            layoutTransition = LayoutTransition()
        }

        LinearLayout(this).apply sentCodeLyt@{

            setPadding(padding10, padding10, padding10, 0)
            mainLinear.addView(this, ViewUtils.linearMatchWrap())
            orientation = LinearLayout.VERTICAL

            ImageView(this@SetPasswordActivity).apply {
                setImageResource(R.drawable.ic_letter)
                setColorFilter(theme.getColor("key_rowTextBlack"))
                adjustViewBounds = true
                this@sentCodeLyt.addView(
                    this,
                    ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtils.dp(90f), 0f)
                        .apply {
                            gravity = Gravity.CENTER
                        }
                )
            }

            // Only "email" selects the e-mail prompt; "sms", "message", any other value and a null
            // response all fall back to the phone prompt.
            val infoTextId: Int = when (result?.info?.deliveredBy) {
                "sms" -> R.string.check_mobile_phone
                "email" -> R.string.check_your_email
                "message" -> R.string.check_mobile_phone
                else -> R.string.check_mobile_phone
            }

            // Kept as a field so reSendCode can replace the prompt with the masked hint from a new
            // response.
            maskedHintTv = TextView(this@SetPasswordActivity).apply {
                this@sentCodeLyt.addView(this, ViewUtils.linearMatchWrap())
                gravity = Gravity.CENTER
                setText(infoTextId)
                setTextColor(theme.getColor("key_rowTextBlack"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                typeface = font
                setPadding(0, padding10, 0, AndroidUtils.dp(15f))
            }

            codeEdt = AppCompatEditText(this@SetPasswordActivity).apply {
                this@sentCodeLyt.addView(
                    this,
                    ViewUtils.linearParams(
                        AndroidUtils.dp(170f),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0f
                    )
                        .apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                )
                inputType = InputType.TYPE_CLASS_NUMBER
                // Digits only and at most 12 of them; validCode gets the text exactly as typed,
                // with no further length check.
                filters = arrayOf(InputFilter.LengthFilter(12))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        charSequence: CharSequence,
                        i: Int,
                        i1: Int,
                        i2: Int
                    ) {
                    }

                    override fun onTextChanged(
                        charSequence: CharSequence,
                        i: Int,
                        i1: Int,
                        i2: Int
                    ) {
                        // Each edit rebuilds the options menu, so onCreateOptionsMenu can show or
                        // hide the done item for the new text.
                        invalidateOptionsMenu()
                    }

                    override fun afterTextChanged(editable: Editable) {}
                })
                typeface = font
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                setHint(R.string.code)
                setTextColor(theme.getColor("key_rowTextBlack"))
                setHintTextColor(theme.getColor("key_greyColor"))
                gravity = Gravity.CENTER
            }

            TextView(this@SetPasswordActivity).apply {
                this@sentCodeLyt.addView(this, ViewUtils.linearMatchWrap())
                gravity = Gravity.CENTER
                setTextColor(theme.getColor("key_rowTextBlack"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                typeface = font
                setPadding(0, padding10, 0, 0)
            }

            resendTv = TextView(this@SetPasswordActivity).apply {
                val params = ViewUtils.linearMatchMatch().apply {
                    setMargins(padding10, AndroidUtils.dp(15f), padding10, padding10)
                }
                this@sentCodeLyt.addView(this, params)
                this.setBackgroundResource(ViewUtils.selectableResId(this@SetPasswordActivity))
                this.setText(R.string.dont_received)
                this.isClickable = true
                this.setTextColor(theme.getColor("key_primaryColor"))
                this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                this.typeface = font
                this.gravity = Gravity.CENTER
                this.setPadding(0, AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f))
                this.setOnClickListener {
                    // Taps are ignored while a countdown runs or when there is no code id to
                    // resend against.
                    if (this@SetPasswordActivity.waitTime == 0 && this@SetPasswordActivity.codeId != null) {
                        this@SetPasswordActivity.reSendCode()
                    }
                }
            }

            // With a 60 second wait in the response, the link stays disabled for one minute; a
            // missing value gives 0, so startTimer enables the link at once.
            this@SetPasswordActivity.waitTime = result?.waitTime?.toInt() ?: 0
            this@SetPasswordActivity.codeId = result?.codeId

        }

        // Runs only after resendTv and waitTime are set, because startTimer reads both.
        startTimer()
        setFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item: MenuItem = menu.add(
            Menu.NONE,
            MENU_DONE,
            Menu.NONE,
            R.string.change
        )
            .setIcon(
                ViewUtils.getMenuIcon(
                    R.drawable.ic_done_black_24dp,
                    this
                )
            )
        // Recomputed on each invalidateOptionsMenu call, so the done item is visible only while
        // the code field has text.
        item.isVisible = codeEdt.text.isNotEmpty()
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Starts the validate-then-set-password chain; the menu event is still passed on to
            // the base class.
            MENU_DONE -> validCode(codeEdt.text.toString())
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Example: waitTime 60 gives a 60000 ms countdown ticking each 1000 ms; a tick with 59980 ms
     * left shows 59980 / 1000 = 59 followed by the wait text. When waitTime is 0 or less, no timer
     * is created and the link is enabled right away.
     */
    private fun startTimer() {
        if (waitTime > 0) {
            // Cancels any earlier countdown, so a resend never leaves two timers writing to
            // resendTv.
            stopTimer()
            resendTv.setEnabled(false)
            resendTv.setTextColor(theme.getColor("key_greyColor"))
            // waitTime is multiplied by 1000 as an Int and only then widened to Long.
            timer = object : CountDownTimer((waitTime * 1000).toLong(), 1000L) {
                override fun onTick(milliSec: Long) {
                    runOnUiThread {
                        val sec = (milliSec / 1000).toDouble().roundToLong()
                        this@SetPasswordActivity.resendTv.text = String.format(
                            Locale.getDefault(),
                            "%d %s",
                            sec,
                            getString(R.string.sec_before_resend)
                        )
                    }
                }

                override fun onFinish() {
                    this@SetPasswordActivity.runOnUiThread {
                        // Restores the link's colour, text and enabled state and clears waitTime,
                        // which unlocks the click handler.
                        enableSendLyt()
                    }
                }
            }
            timer?.start()
        } else
            enableSendLyt()
    }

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

    /**
     * Focuses the code field, asks the input method to show the keyboard, and puts the cursor
     * after any existing text.
     */
    private fun setFocus() {
        codeEdt.requestFocus()
        val imm =
            codeEdt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(codeEdt, InputMethodManager.SHOW_FORCED)
        codeEdt.setSelection(codeEdt.text.length)
    }

    override fun onDestroy() {
        // Cancels the countdown so its callbacks stop updating views after the screen is gone.
        stopTimer()
        // Disposes pending requests so their callbacks no longer run on this destroyed screen.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Does nothing when the core is not connected. On success it replaces waitTime, codeId and the
     * prompt text, then restarts the countdown with the new wait.
     */
    private fun reSendCode() {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(
                NCPCore.getInstance().getSession()
                    .requestSendCode(null, null)
                    .subscribe({ response ->
                        progressDialog.dismiss()
                        waitTime = response.waitTime.toInt()
                        codeId = response.codeId
                        response.info?.let {
                            maskedHintTv.text = it.maskedHint
                        }
                        // startTimer disables resendTv again for the new wait, or enables it at
                        // once when the wait is 0.
                        startTimer()
                    }, { e ->
                        progressDialog.dismiss()
                        val code = (e as EndpointError).id
                        // 301404: the account has no phone number or e-mail to send the code to
                        dialog = ViewUtils.showErrorDialog(
                            this,
                            null,
                            getString(if (code == AuthSendCode.Error.noPhoneOrEmail) R.string.no_phone_or_email else nexus.chatui.R.string.request_error_repeat),
                            false
                        )
                    })
            )
        }
    }

    /**
     * The success branch leaves the progress dialog open; setPassword dismisses it when the second
     * request finishes, so a single spinner covers both requests.
     */
    private fun validCode(code: String) {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(
                NCPCore.getInstance().getSession()
                    .requestValidCode(codeId!!, code)
                    .subscribe({ response: AuthValidCode.Response ->
                        setPassword(response.referenceID, password)
                    }, { e ->
                        progressDialog.dismiss()
                        // This error id selects between the wrong-code message and the generic
                        // retry message.
                        val code = (e as EndpointError).id
                        // 300048: the entered confirmation code is wrong
                        ViewUtils.showErrorDialog(
                            this,
                            null,
                            getString(if (code == AuthValidCode.Error.invalidCode) R.string.error_confirm_code else nexus.chatui.R.string.request_error_repeat),
                            false
                        )
                    })
            )
        }
    }

    /**
     * Sends the new password together with the reference id returned by code validation; any
     * failure shows the generic retry message and keeps the screen open.
     */
    private fun setPassword(referenceId: String, password: String) {
        bag.add(
            NCPCore.getInstance().getAccount().requestSetPassword(password, referenceId)
                .subscribe({
                    progressDialog.dismiss()
                    AlertDialog.Builder(this).apply {
                        setMessage(R.string.password_changed)
                        setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            // success is reached only through this button, so the result is set
                            // after the user has confirmed the message.
                            success()
                        }
                        // Kept in the dialog field rather than shown directly from the builder.
                        dialog = create()

                        dialog?.show()
                    }
                }, {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                        this,
                        null,
                        getString(nexus.chatui.R.string.request_error_repeat),
                        false
                    )
                })
        )
    }

    /**
     * When the screen is hosted inside a parent activity, RESULT_OK goes to that parent instead;
     * either way the screen then finishes.
     */
    private fun success() {
        if (parent == null) {
            setResult(Activity.RESULT_OK, Intent())
        } else {
            parent!!.setResult(Activity.RESULT_OK, Intent())
        }
        finish()
    }

    companion object {

        /**
         * Request code passed to startActivityForResult, so the caller can match the returned
         * result against it.
         */
        const val RESULT_CODE = 5555

        // Send-code response handed over from the starting screen
        private var result: AuthSendCode.Response? = null
        /**
         * Starts the screen rather than returning an object. The response is kept in a static
         * field because only the password goes in the Intent, and it stays set after this screen
         * finishes.
         */
        fun getInstance(
            activity: Activity,
            password: String,
            result: AuthSendCode.Response
        ) {
            val intent = Intent(activity, SetPasswordActivity::class.java)
            intent.putExtra(PASSWORD, password)
            this.result = result
            activity.startActivityForResult(intent, RESULT_CODE)
        }

        /**
         * Menu item id that onOptionsItemSelected matches to run validCode.
         */
        private const val MENU_DONE = 101

        /**
         * Intent extra key shared by getInstance and onCreate for the new password.
         */
        private const val PASSWORD = "password"
    }
}
