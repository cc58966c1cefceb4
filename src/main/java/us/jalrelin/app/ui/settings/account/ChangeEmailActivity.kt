/*
 * Runs the screen that confirms a new email address with a four-digit code and then saves that
 * address to the account. The launcher stores the send-code response in a companion field, and
 * onCreate reads its wait time and code id before starting the resend countdown. Four
 * one-character boxes pass focus among themselves through a shared text watcher and key listener,
 * and filling the last empty box starts validation. A valid code yields a reference id, which
 * setEmail sends together with the address. A success dialog then returns RESULT_OK and closes the
 * screen.
 */
package us.jalrelin.app.ui.settings.account

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale

import kotlin.math.roundToInt

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.EndpointError
import nexus.core.methods.account.SetEmail
import nexus.core.methods.auth.AuthSendCode
import nexus.core.methods.auth.AuthValidCode
import nexus.core.util.UIObserver

import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class ChangeEmailActivity : BaseActivity() {

    /**
     * Countdown for the resend lock, replaced on each start and cancelled in stopTimer.
     */
    private var timer: CountDownTimer? = null
    /**
     * Seconds left before a resend is allowed; zero means resending is open, and the resend click
     * checks exactly that.
     */
    private var waitTime: Int = 0
    /**
     * Holds every network subscription so onDestroy can dispose them together and no callback
     * reaches views of a destroyed activity.
     */
    private val bag = CompositeDisposable()
    private lateinit var resendTv: TextView
    private lateinit var maskedHintTv: TextView
    private var email: String? = null
    /**
     * The four code boxes in left-to-right order; the code string and backspace navigation both
     * depend on this order.
     */
    private val edts = ArrayList<EditText>()
    private lateinit var edtsLyt: LinearLayout
    /**
     * When false, the text watcher does nothing, so programmatic clearing can run without moving
     * focus or starting validation.
     */
    private var edtFocusEnabled: Boolean = true
    /**
     * Id of the last sent code, needed to validate it; a resend replaces it.
     */
    private var codeId: String = ""

    companion object {

        /**
         * Passed through a static field rather than the intent, so it is only set when the screen
         * is opened through getInstance.
         */
        private var result: AuthSendCode.Response? = null
        private val EMAIL = "email"
        private val MENU_DONE = 101
        const val RESULT_CODE = 5555

        /**
         * Stores the send-code response, puts the address in the intent, and starts the screen so
         * its result comes back under RESULT_CODE.
         */
        fun getInstance(activity: Activity, email: String?, authSendCodeResult: AuthSendCode.Response) {
            val intent = Intent(activity, ChangeEmailActivity::class.java)
            intent.putExtra(EMAIL, email)
            result = authSendCodeResult
            activity.startActivityForResult(intent, RESULT_CODE)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(this.getString(R.string.add_email), true)
        email = intent.getStringExtra(EMAIL)
        // Every later request uses this address, and setEmail unwraps it with !!, so the screen
        // closes at once when it is missing or empty.
        if (TextUtils.isEmpty(email)) {
            finish()
            return
        }

        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewUtils.frameMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView)
        scrollView.isFillViewport = true

        val font = AppUtils.getFont()
        val p10 = AndroidUtils.dp(10f)

        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.frameMatchWrap())
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.setPadding(0, AndroidUtils.dp(16f), 0, AndroidUtils.dp(16f))
        // Animates the layout when children are added or removed.
        mainLinear.layoutTransition = LayoutTransition() //set animation

        val sentCodeLyt = LinearLayout(this)
        sentCodeLyt.setPadding(p10, p10, p10, 0)
        mainLinear.addView(sentCodeLyt, ViewUtils.linearMatchWrap())
        sentCodeLyt.orientation = LinearLayout.VERTICAL


        val deviceImg = ImageView(this)
        deviceImg.setImageResource(R.drawable.ic_letter)
        deviceImg.setColorFilter(theme.getColor("key_rowTextBlack"))
        deviceImg.adjustViewBounds = true
        val dvLp = ViewUtils.linearParams(-2, AndroidUtils.dp(90f), weight = 0f)
        dvLp.gravity = Gravity.CENTER
        sentCodeLyt.addView(deviceImg, dvLp)

        maskedHintTv = TextView(this)
        sentCodeLyt.addView(maskedHintTv, ViewUtils.linearMatchWrap())
        maskedHintTv.gravity = Gravity.CENTER
        maskedHintTv.setText(R.string.check_your_email)
        maskedHintTv.setTextColor(theme.getColor("key_rowTextBlack"))
        maskedHintTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        maskedHintTv.typeface = font
        maskedHintTv.setPadding(0, p10, 0, AndroidUtils.dp(15f))

        edtsLyt = LinearLayout(this)
        val edtsLp = ViewUtils.linearWrapWrap()
        edtsLp.gravity = Gravity.CENTER_HORIZONTAL
        sentCodeLyt.addView(edtsLyt, edtsLp)
        edtsLyt.orientation = LinearLayout.HORIZONTAL
        edtsLyt.setPadding(0, p10, 0, AndroidUtils.dp(20f))
        edtsLyt.gravity = Gravity.CENTER

        // Builds four boxes, each limited to one numeric character, and they all share the same
        // watcher and key-listener logic.
        for (i in 1..4) {
            val edtLp = ViewUtils.linearParams(50, 67)
            edtLp.setMargins(AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f), 0)
            val edt = EditText(this)
            edts.add(edt)
            edtsLyt.addView(edt, edtLp)
            edt.maxLines = 1

            edt.filters = arrayOf(InputFilter.LengthFilter(1))
            edt.background = AndroidUtils.edtSelector()
            edt.gravity = Gravity.CENTER
            edt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
            edt.inputType = InputType.TYPE_CLASS_NUMBER
            edt.setTextColor(theme.getColor("key_rowTextBlack"))
            edt.typeface = font

            // A new watcher and listener for each box, but each one searches the whole edts list
            // rather than tracking its own index.
            edt.addTextChangedListener(textWatcher())
            edt.setOnKeyListener(keyListener())
        }

        val sentSmsDesc = TextView(this)
        sentCodeLyt.addView(sentSmsDesc, ViewUtils.linearMatchWrap())
        sentSmsDesc.gravity = Gravity.CENTER
        sentSmsDesc.setText(R.string.email_hint)
        sentSmsDesc.setTextColor(theme.getColor("key_rowTextBlack"))
        sentSmsDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        sentSmsDesc.typeface = font
        sentSmsDesc.setPadding(0, p10, 0, 0)

        resendTv = TextView(this)
        val wLp = ViewUtils.linearMatchMatch()
        wLp.setMargins( p10, AndroidUtils.dp(15f), p10, p10)
        sentCodeLyt.addView(resendTv, wLp)
        resendTv.setBackgroundResource(ViewUtils.selectableResId(this))
        resendTv.setText(R.string.dont_received)
        resendTv.isClickable = true
        resendTv.setTextColor(theme.getColor("key_primaryColor"))
        resendTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        resendTv.typeface = font
        resendTv.gravity = Gravity.CENTER
        resendTv.setPadding(0, AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f))
        // Taps are ignored during the countdown; waitTime only returns to zero in enableSendLyt.
        resendTv.setOnClickListener {
            if (waitTime == 0) reSendCode()
        }

        // Seeds the countdown and code id from the stored response; if none was stored, the wait
        // is zero and resending is open at once.
        waitTime = result?.time ?: 0
        codeId = result?.codeId ?: ""
        startTimer()
        setFocus(edts.first())
    }


    /**
     * Locks and greys the resend text, then counts down once per second, showing the remaining
     * seconds until onFinish reopens it. With no wait, it reopens straight away.
     */
    private fun startTimer() {
        if (waitTime > 0) {
            // Cancels any running countdown so two timers never write to the same label.
            stopTimer()
            resendTv.isEnabled = false
            resendTv.setTextColor(theme.getColor("key_greyColor"))
            timer = object : CountDownTimer((waitTime * 1000).toLong(), 1000) {
                override fun onTick(millSec: Long) {
                    this@ChangeEmailActivity.runOnUiThread {
                        // millSec.div(1000) is integer division before the rounding, so 59800 ms
                        // shows as 59, not 60.
                        resendTv.text = String.format(Locale.getDefault(), "%d %s",
                            (millSec.div(1000).toFloat()).roundToInt(), getString(R.string.sec_before_resend))
                    }
                }

                override fun onFinish() {
                    this@ChangeEmailActivity.runOnUiThread {
                        enableSendLyt()
                    }
                }
            }
            timer?.start()
        } else enableSendLyt()
    }

    /**
     * Restores the resend prompt and sets waitTime to zero, which is the state the click handler
     * accepts.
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

    private fun setFocus(edt: EditText) {
        edt.requestFocus()
        val imm = edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Opens the keyboard on the focused box so the user can type the code without tapping it
        // first.
        imm.showSoftInput(edt, InputMethodManager.SHOW_FORCED)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Closes open dialogs and cancels the countdown and pending requests before the views go
        // away.
        dialog?.dismiss()
        progressDialog.dismiss()
        stopTimer()
        bag.clear()
        super.onDestroy()
    }

    /**
     * Asks for a new code for the same address and does nothing when the core is not connected. On
     * success it stores the new code id and wait, updates the hint if the server sent a masked
     * one, and restarts the countdown.
     */
    private fun reSendCode() {
        if (AppUtils.isCoreConnected(this)) {
            bag.add(
                getSession(NCPCore.instance).requestSendCode(email, "EMAIL")
                    .subscribeWith(object : UIObserver<AuthSendCode.Response>() {
                        override fun onNext(result: AuthSendCode.Response) {
                            codeId = result.codeId
                            waitTime = result.time
                            result.info?.maskedHint?.let { maskedHintTv.text = it }
                            startTimer()
                        }
                        override fun onError(e: Throwable) {
                            ViewUtils.showErrorDialog(this@ChangeEmailActivity, null, this@ChangeEmailActivity.getString(nexus.chatui.R.string.request_error_repeat), false)
                        }
                    })
            )
        }
    }

    /**
     * Joins the boxes in order into the code, for example 1, 2, 3, 4 gives 1234, and sends it with
     * the current codeId. The progress dialog stays open on success because setEmail dismisses it.
     */
    private fun validCode() {
        ViewUtils.hideSoftKeyboard(this, edts.first())
        val code = edts.joinToString("") { it.text.toString() }
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(
                getSession(NCPCore.instance)
                    .requestValidCode(codeId, code)
                    .subscribeWith(object: UIObserver<AuthValidCode.Response>() {
                        override fun onNext(result: AuthValidCode.Response) {
                            setEmail(result.referenceID)
                        }
                        override fun onError(e: Throwable) {
                            progressDialog.dismiss()
                            // A rejected code empties every box, shakes the row, and puts focus
                            // back on the first box.
                            clearCodeEdts(true)
                        }
                    })
            )
        }
    }



    /**
     * Second step after code validation: saves the address under the reference id the validation
     * returned, with a fixed MAIN type.
     */
    fun setEmail(referenceId: String) {
        if (AppUtils.isCoreConnected(this)) {
            // The progress dialog shown by validCode stays open here and cannot be cancelled until
            // the save finishes.
            progressDialog.setCancelable(false)
            bag.add(
                getAccount(NCPCore.instance).requestSetEmail(referenceId, email!!, "MAIN")
                    .subscribeWith(object : UIObserver<SetEmail.Response>() {
                        override fun onNext(result: SetEmail.Response) {
                            progressDialog.dismiss()
                            ViewUtils.getAlertDialog(this@ChangeEmailActivity, getString(R.string.email_address),
                                getString(R.string.success_add_email))
                                .setNegativeButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                                    dialog.dismiss()
                                    // The result is only returned after the user acknowledges the
                                    // success dialog.
                                    success()
                                }.create().show()
                        }
                        override fun onError(e: Throwable) {
                            progressDialog.dismiss()
                            // Two known endpoint errors get their own messages, and every other
                            // failure shows the generic retry message.
                            var errorCode = nexus.chatui.R.string.request_error_repeat
                            if ((e as EndpointError).id == SetEmail.Error.emailExists) {
                                errorCode = R.string.existing_email
                            } else if (e.id == SetEmail.Error.wrongEmailFormat) {
                                errorCode = R.string.invalid_email
                            }
                            ViewUtils.showErrorDialog(this@ChangeEmailActivity, getString(R.string.email),
                                getString(errorCode), false)
                        }
                    }))
        }
    }




    private fun textWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //ignore
            }

            /**
             * With both edits (digit typed or box emptied), focus jumps to the leftmost empty box.
             * For example, with 1, 2, empty, empty, typing 3 moves focus to the fourth box. Once
             * no box is empty, validation starts.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (edtFocusEnabled) {
                    val isEmpty = s.isEmpty()
                    val firstEmpty = edts.firstOrNull { it.text.isEmpty() }
                    when {
                        isEmpty -> firstEmpty?.requestFocus()
                        firstEmpty != null -> firstEmpty.requestFocus()
                        else -> validCode()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                //ignore
            }
        }
    }

    private fun keyListener(): View.OnKeyListener {
        // Backspace on an empty box clears the previous box and focuses it. On a filled box it
        // clears that box.
        return View.OnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                val currentEdt = v as EditText
                if (currentEdt.text.isEmpty()) {
                    val p = edts.indexOf(currentEdt)
                    if (p > 0) {
                        edts[p - 1].setText("")
                        edts[p - 1].requestFocus()
                    }
                } else currentEdt.setText("")
            }
            // Returning false leaves the key event unconsumed, so the box's normal handling still
            // runs.
            return@OnKeyListener false
        }
    }


    /**
     * Sets the watcher flag to withFocus while clearing, then always restores it to true. With
     * false, clearing cannot move focus or trigger validation.
     */
    private fun clearCodeEdts(withFocus: Boolean) {
        progressDialog.dismiss()
        edtFocusEnabled = withFocus
        edts.forEach { it.text.clear() }
        edtFocusEnabled = true
        // Shakes the row sideways with shrinking swings over 500 ms to signal the wrong code.
        ObjectAnimator.ofFloat(edtsLyt, "translationX",
            0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500).start()
        setFocus(edts.first())
    }

    /**
     * Sets RESULT_OK on the parent activity when this screen is embedded in one, otherwise on
     * itself, and then closes.
     */
    private fun success() {
        if (parent == null) {
            setResult(Activity.RESULT_OK, Intent())
        } else {
            parent.setResult(Activity.RESULT_OK, Intent())
        }
        finish()
    }

}
