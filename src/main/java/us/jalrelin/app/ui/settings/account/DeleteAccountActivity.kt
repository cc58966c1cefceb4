/*
 * Runs the account-deletion screen, which confirms the user's identity in one of two ways before
 * asking the server to delete the account. onCreate picks the mode from the static result that
 * getInstance leaves behind. With no send-code response, the user types a password; otherwise they
 * enter a four-digit code in separate boxes, which an SMS consent prompt can fill in. Both paths
 * open the same confirmation dialog, exchange the proof for a reference id, and pass it to
 * deleteAccount. deleteAccount logs out and either switches to another stored account or ends the
 * session. Requests live in one CompositeDisposable and the resend countdown in a CountDownTimer,
 * and onDestroy releases both.
 */
package us.jalrelin.app.ui.settings.account

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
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
import android.view.KeyEvent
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale
import java.util.regex.Pattern

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.EndpointError
import nexus.core.methods.auth.AuthPasswordLogin
import nexus.core.methods.auth.AuthSendCode

import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AndroidUtils.dp
import us.jalrelin.app.utils.AppUtils

class DeleteAccountActivity : BaseActivity() {

    /**
     * Item id for the delete action, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private val MENU_DONE = 101
    /**
     * Seconds left before a resend is allowed. It keeps its starting value for the whole countdown
     * and drops to 0 only in enableSendLyt, so the resend click handler's waitTime == 0 check
     * stays false until the timer finishes.
     */
    var waitTime: Int = 0

    /**
     * Initialized only in password mode, while maskedHintTv, edtsLyt and resendTv are initialized
     * only in code mode. Reading any of them in the other mode throws
     * UninitializedPropertyAccessException, so each use below sits behind the same result check or
     * behind a view that only its own mode creates.
     */
    private lateinit var passwordEdt: EditText
    /**
     * reSendCode replaces this text with the masked hint from a new send-code response, when one
     * is present.
     */
    lateinit var maskedHintTv: TextView
    private lateinit var edtsLyt: LinearLayout
    private lateinit var resendTv: TextView
    private var timer: CountDownTimer? = null

    /**
     * Request code that links the consent activity started in readCodeListener to its result in
     * onActivityResult.
     */
    private val READ_SMS_REQUEST = 444

    /**
     * Id of the sent code, paired with the typed digits in requestValidCode; while it is empty the
     * resend link does nothing.
     */
    var codeId = ""

    /**
     * The code boxes in on-screen order, so joining their texts yields the code and an index finds
     * a box's left neighbour.
     */
    private val edts = ArrayList<EditText>()
    /**
     * When false, the boxes' text watchers skip both their focus moves and the auto-submit;
     * clearCodeEdts sets it around a bulk clear.
     */
    private var edtFocusEnabled = true

    /**
     * Holds every server request so onDestroy can dispose of them together.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.account_deleting), true)

        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewUtils.frameMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView)

        scrollView.isFillViewport = true
        val typeface = AppUtils.getFont()
        val p10 = dp(10f)
        val p20 = dp(20f)

        val mainLinear = LinearLayout(this)
        val scrollLp = ViewUtils.frameMatchWrap()
        scrollView.addView(mainLinear, scrollLp)
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.setPadding(0, dp(16f), 0, dp(16f))
        mainLinear.layoutTransition = LayoutTransition()

        // A null result means password confirmation. Anything else means a code was already sent,
        // and its response carries the code id and the wait time.
        if (result == null) {

            val passwordLyt = LinearLayout(this)
            passwordLyt.setPadding(p20, p10, p20, 0)
            val linearLp = ViewUtils.cardMatchWrap()
            mainLinear.addView(passwordLyt, linearLp)
            passwordLyt.orientation = LinearLayout.VERTICAL

            val passwordImg = ImageView(this)
            passwordImg.setImageResource(R.drawable.ic_password_lock)
            passwordImg.setColorFilter(theme.getColor("key_rowTextBlack"))
            passwordImg.adjustViewBounds = true
            val dvLp = ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(90f), 0f)
            dvLp.gravity = Gravity.CENTER
            passwordLyt.addView(passwordImg, dvLp)

            val sentCodeDesc = TextView(this)
            passwordLyt.addView(sentCodeDesc, ViewUtils.linearMatchWrap())
            sentCodeDesc.gravity = Gravity.CENTER
            sentCodeDesc.setText(R.string.enter_password_for_delete)
            sentCodeDesc.setTextColor(theme.getColor("key_rowTextBlack"))
            sentCodeDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            sentCodeDesc.typeface = typeface
            sentCodeDesc.setPadding(0, p10 + p10, 0, dp(15f))

            passwordEdt = AppCompatEditText(this)
            val rLp = ViewUtils.linearParams(dp(180f), ViewGroup.LayoutParams.WRAP_CONTENT, 0f)
            rLp.gravity = Gravity.CENTER_HORIZONTAL
            passwordLyt.addView(passwordEdt, rLp)
            // Input beyond 25 characters is rejected by the filter, so longer passwords cannot be
            // entered here.
            passwordEdt.filters = arrayOf(InputFilter.LengthFilter(25))
            passwordEdt.typeface = typeface
            passwordEdt.setTextColor(theme.getColor("key_rowTextBlack"))
            passwordEdt.setHintTextColor(theme.getColor("key_greyColor"))
            passwordEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            // The password variation of TYPE_CLASS_TEXT masks characters as they are typed.
            passwordEdt.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            passwordEdt.setHint(R.string.password_text)
            passwordEdt.gravity = Gravity.CENTER
            // Rebuilding the menu on each edit lets onCreateOptionsMenu show the delete item only
            // while the trimmed password is non-empty.
            passwordEdt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                    invalidateOptionsMenu()
                }
                override fun afterTextChanged(editable: Editable) {}
            })

        } else {

            val sentCodeLyt = LinearLayout(this)
            sentCodeLyt.setPadding(p20, p10, p20, 0)
            mainLinear.addView(sentCodeLyt, ViewUtils.linearMatchWrap())
            sentCodeLyt.orientation = LinearLayout.VERTICAL

            val deviceImg = ImageView(this)
            deviceImg.setImageResource(R.drawable.ic_letter)
            deviceImg.setColorFilter(theme.getColor("key_rowTextBlack"))
            deviceImg.adjustViewBounds = true
            val dvLp = ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(90f), 0f)
            dvLp.gravity = Gravity.CENTER
            sentCodeLyt.addView(deviceImg, dvLp)

            maskedHintTv = TextView(this)
            sentCodeLyt.addView(maskedHintTv, ViewUtils.linearMatchWrap())
            maskedHintTv.gravity = Gravity.CENTER
            maskedHintTv.setText(R.string.check_mobile_phone)
            maskedHintTv.setTextColor(theme.getColor("key_rowTextBlack"))
            maskedHintTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            maskedHintTv.typeface = typeface
            maskedHintTv.setPadding(0, p10, 0, dp(15f))

            edtsLyt = LinearLayout(this)
            val edtsLp = ViewUtils.linearWrapWrap()
            edtsLp.gravity = Gravity.CENTER_HORIZONTAL
            sentCodeLyt.addView(edtsLyt, edtsLp)
            edtsLyt.orientation = LinearLayout.HORIZONTAL
            edtsLyt.setPadding(0, p10, 0, dp(20f))
            edtsLyt.gravity = Gravity.CENTER

            // 1 until 5 runs for i = 1..4, giving four boxes and a four-digit code;
            // onActivityResult and the watchers depend on that count.
            for (i in 1 until 5) {
                // The two sizes are passed as given, unlike the margins, which go through dp.
                val edtLp = ViewUtils.linearParams(50, 67)
                edtLp.setMargins(dp(5f), 0, dp(5f), 0)
                val edt = EditText(this)
                edts.add(edt)
                edtsLyt.addView(edt, edtLp)
                edt.maxLines = 1
                // One character per box; the watcher then moves focus to the first empty box.
                edt.filters = arrayOf(InputFilter.LengthFilter(1))
                edt.background = AndroidUtils.edtSelector()
                edt.gravity = Gravity.CENTER
                edt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
                edt.inputType = InputType.TYPE_CLASS_NUMBER
                edt.setTextColor(theme.getColor("key_rowTextBlack"))
                edt.typeface = typeface

                edt.addTextChangedListener(textWatcher())
                edt.setOnKeyListener(keyListener())
            }

            var sentSmsDesc = TextView(this)
            sentCodeLyt.addView(sentSmsDesc, ViewUtils.linearMatchWrap())
            sentSmsDesc.gravity = Gravity.CENTER
            sentSmsDesc.setText(R.string.delete_account_sms_desc)
            sentSmsDesc.setTextColor(theme.getColor("key_rowTextBlack"))
            sentSmsDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            sentSmsDesc.typeface = typeface
            sentSmsDesc.setPadding(0, p10, 0, 0)

            resendTv = TextView(this)
            val wLp = ViewUtils.linearMatchMatch()
            wLp.setMargins(p10, dp(15f), p10, p10)
            sentCodeLyt.addView(resendTv, wLp)
            resendTv.setBackgroundResource(ViewUtils.selectableResId(this))
            resendTv.setText(R.string.dont_received)
            resendTv.isClickable = true
            resendTv.setTextColor(theme.getColor("key_primaryColor"))
            resendTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            resendTv.typeface = typeface
            resendTv.gravity = Gravity.CENTER
            resendTv.setPadding(0, dp(5f), 0, dp(5f))
            // Clicks do nothing during a countdown or before a code id exists; resendTv is also
            // disabled while the timer runs.
            resendTv.setOnClickListener {
                if (waitTime == 0 && codeId.isNotEmpty()) {
                    reSendCode()
                }
            }

            // Seeds the countdown and the code id from the response that opened the screen. A time
            // of 0 makes startTimer enable resending at once.
            waitTime = result?.time ?: 0
            codeId = result?.codeId ?: ""
            startTimer()

            // Focus and the soft keyboard go to the first box, ready for the first digit.
            setFocus(edts.first())

            readCodeListener()

        }

    }

    /**
     * The delete item is always added but is hidden until input is complete. In code mode every
     * box must be non-blank; in password mode the trimmed password must be non-empty. For example,
     * boxes 1, 2, empty, 4 contain an empty box, so the item stays hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var enabled = true
        if (result != null) {
            val emptyCodeEdt = edts.firstOrNull {
                it.text.toString().trim().isEmpty()
            }
            if (emptyCodeEdt != null) {
                enabled = false
            }
        } else {
            if (passwordEdt.text.toString().trim().isEmpty()) {
                enabled = false
            }
        }

        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.delete)
            .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_done_black_24dp, this))
            .setVisible(enabled).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_DONE) {
            if (result == null) {
                ViewUtils.hideSoftKeyboard(this, passwordEdt)
                // The password is trimmed before it is sent, so leading and trailing spaces are
                // never part of it.
                deleteWithPassword(passwordEdt, passwordEdt.text.toString().trim())

            } else {
                // Concatenates the boxes in order, e.g. 5, 0, 1, 9 becomes "5019".
                val code = edts.joinToString(separator = "") {
                    it.text.toString()
                }
                validCode(edts.last(), code)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts a countdown of waitTime seconds with one tick per second, or unlocks resending at
     * once when waitTime is 0 or less. Any running timer is cancelled first so that two countdowns
     * never write to resendTv. The product waitTime * 1000 is computed as an Int before it is
     * widened to Long.
     */
    fun startTimer() {
        if (waitTime > 0) {
            stopTimer()
            resendTv.isEnabled = false
            resendTv.setTextColor(theme.getColor("key_greyColor"))
            timer = object : CountDownTimer((waitTime * 1000).toLong(), 1000) {

                override fun onFinish() {
                    runOnUiThread { enableSendLyt() }
                }

                override fun onTick(milliSec: Long) {
                    runOnUiThread {
                        // Rounds the remaining milliseconds to whole seconds, e.g. 29400 ms shows
                        // 29 and 29600 ms shows 30.
                        val second = Math.round(milliSec.toFloat() / 1000)
                        resendTv.text = String.format(
                            Locale.getDefault(),
                            "%d %s",
                            second,
                            getString(R.string.sec_before_resend)
                        )
                    }
                }
            }
            timer?.start()
        } else {
            enableSendLyt()
        }
    }

    /**
     * Restores the clickable resend link and zeroes waitTime, the value the click handler checks.
     */
    private fun enableSendLyt() {
        resendTv.setTextColor(theme.getColor("key_primaryColor"))
        resendTv.setText(R.string.dont_received)
        resendTv.isEnabled = true
        waitTime = 0
    }

    /**
     * Cancelling and nulling the timer lets startTimer and onDestroy call this whether or not a
     * timer exists.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    /**
     * SHOW_FORCED asks the input method to show the keyboard even though focus came from code
     * rather than from a tap.
     */
    private fun setFocus(edt: EditText) {
        edt.requestFocus()
        val inputMethodManager = edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(edt, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Cancelling the timer stops tick callbacks from writing to views of a destroyed activity.
     * Clearing the bag disposes of pending requests so their callbacks no longer run.
     */
    override fun onDestroy() {
        stopTimer()
        bag.clear()
        super.onDestroy()
    }

    /**
     * Requests a new code for the current account's primary number. It loads the account on the
     * main thread and asks the session to send a code of type PHONE. It then stores the new wait
     * time and code id, shows the masked hint if one came back, and restarts the countdown. A
     * missing primary number shows a retry dialog instead, and nothing runs while the core is not
     * connected.
     */
    private fun reSendCode() {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(NCPCore.getInstance().getAccount().getCurrentAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ accountObject ->
                    if (accountObject.primaryNumber != null) {
                        // The nested request goes into the same bag, so onDestroy disposes of it
                        // along with the account lookup.
                        bag.add(NCPCore.getInstance().getSession().requestSendCode(accountObject.primaryNumber, "PHONE")
                            .subscribe({ result ->
                                waitTime = result.time
                                codeId = result.codeId
                                result.info?.maskedHint?.let {
                                    maskedHintTv.text = it
                                }
                                startTimer()
                                progressDialog.dismiss()

                            }, {
                                progressDialog.dismiss()
                                ViewUtils.showDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), null)
                            })
                        )

                    } else {
                        ViewUtils.showDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), null)
                    }

                }, {
                    progressDialog.dismiss()
                }))
        }
    }

    /**
     * Hides the keyboard and asks for confirmation; on OK, sends codeId and the typed code to
     * requestValidCode. A valid code yields a reference id that goes to deleteAccount with the
     * progress dialog still showing. A rejected code clears the boxes, puts focus back on the
     * first box and shakes the row. The built dialog is kept in dialog.
     */
    private fun validCode(view: View, code: String) {
        ViewUtils.hideSoftKeyboard(this, view)
        val b: AlertDialog.Builder = ViewUtils.getAlertDialog(
            this,
            getString(R.string.account_deleting),
            getString(R.string.delete_account_dialog)
        )
        b.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        b.setPositiveButton(R.string.ok) { di, i ->
            if (AppUtils.isCoreConnected(this)) {
                progressDialog.show()
                bag.add(
                    NCPCore.getInstance().getSession().requestValidCode(codeId, code)
                        .subscribe({ result ->
                            deleteAccount(result.referenceID)

                        }, { error ->
                            progressDialog.dismiss()
                            clearCodeEdts(true)
                        })
                )
            }
        }
        dialog = b.create()
        dialog?.show()
    }

    /**
     * Sends a reference id from a password or code check to requestDeleteAccount. It shows no
     * progress dialog of its own: it relies on the caller having shown one, and it dismisses that
     * dialog on both success and error. On success it logs out the current account, then switches
     * to the first remaining stored account and restarts the app, or hands over to
     * MainController's logout when none remain.
     */
    fun deleteAccount(referenceID: String) {
        if (AppUtils.isCoreConnected(this)) {
            bag.add(NCPCore.getInstance().getAccount().requestDeleteAccount(referenceID)
                .subscribe({ result ->
                    NCPCore.getInstance().getCurrentAccount()?.let {
                        NCPCore.getInstance().logout(it, false)
                    }
                    // Read after the current account is logged out; the first entry, if any,
                    // becomes the active account.
                    val accounts = NCPCore.accounts()
                    if (accounts.isNotEmpty()) {
                        val account = accounts[0]
                        NCPCore.getInstance().switchAccount(applicationContext, account, true)
                        progressDialog.dismiss()
                        AppUtils.restartApp(this@DeleteAccountActivity)

                    } else {
                        progressDialog.dismiss()
                        MainController.instance.logout(this@DeleteAccountActivity)
                    }
                }, { error ->
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), false)
                })
            )
        }
    }

    /**
     * On API 26 and higher, registers an exported receiver for SMS retrieval broadcasts from
     * senders holding SmsRetriever.SEND_PERMISSION, then starts the SMS User Consent flow. A
     * success status carries a consent intent, which is launched with READ_SMS_REQUEST.
     * Exceptions, such as a missing extra, are printed and dropped. Below API 26 the code has to
     * be typed.
     */
    private fun readCodeListener() {
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    try {
                        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                            val extras = intent.extras!!
                            val smsRetrieverStatus = extras[SmsRetriever.EXTRA_STATUS] as Status
                            if (smsRetrieverStatus.statusCode == CommonStatusCodes.SUCCESS) {
                                val consentIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                                this@DeleteAccountActivity.startActivityForResult(consentIntent!!, READ_SMS_REQUEST)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)

            val client = SmsRetriever.getClient(this)
            // A null sender lets a message from any number start the consent prompt.
            client.startSmsUserConsent(null)

        }
    }

    /**
     * Only a confirmed consent result for READ_SMS_REQUEST is handled; a declined prompt leaves
     * the boxes as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == READ_SMS_REQUEST) {
                try {
                    val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                    // Takes the first run of digits, with an optional leading minus sign, e.g.
                    // "Your code: 4821." gives "4821".
                    val p = Pattern.compile("-?\\d+")
                    val m = p.matcher(message)
                    if (m.find() && result != null) {
                        val smsCode = m.group().toString()
                        // Each character goes into the box at the same index, and each setText
                        // fires that box's watcher, so filling the fourth box opens the
                        // confirmation dialog through validCode. A match longer than four
                        // characters throws at index 4 after the first four boxes are set, and the
                        // catch below absorbs it. A null message also throws, from matcher, and is
                        // caught.
                        for (i in smsCode.indices) {
                            edts[i].setText(smsCode[i].toString())
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Asks for confirmation, then exchanges the password for a reference id through
     * requestAuthPassword and passes it to deleteAccount. Nothing is sent while the core is not
     * connected, and Cancel only closes the dialog.
     */
    private fun deleteWithPassword(view: View, password: String) {
        val b: AlertDialog.Builder = ViewUtils.getAlertDialog(
            this,
            getString(R.string.account_deleting),
            getString(R.string.delete_account_dialog)
        )
        b.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        b.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            if (AppUtils.isCoreConnected(this)) {
                ViewUtils.hideSoftKeyboard(this, view)
                progressDialog.show()
                bag.add(
                    NCPCore.getInstance().getSession().requestAuthPassword(password)
                        .subscribe({ response ->
                            deleteAccount(response.referenceID)

                        }, { e ->
                            progressDialog.dismiss()
                            // Any failure shows the generic retry message, except an error whose
                            // id is wrongPassword, which switches to the wrong-password text.
                            var errorTxt = nexus.chatui.R.string.request_error_repeat
                            val wsError = e as EndpointError
                            if (wsError.id == AuthPasswordLogin.Error.wrongPassword) {
                                errorTxt = R.string.wrong_password
                            }
                            ViewUtils.showErrorDialog(
                                this, null, getString(errorTxt), false
                            )
                        })
                )
            }
        }
        b.create().show()
    }

    /**
     * Each box gets its own watcher. After each edit, unless edtFocusEnabled is false, focus moves
     * to the first empty box, whether this box was just cleared or filled; once no box is empty,
     * the joined code goes to validCode. For example, typing 7 into box 1 of four empty boxes
     * focuses box 2, while typing into box 3 while box 1 is empty sends focus back to box 1.
     */
    private fun textWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                if (edtFocusEnabled) {
                    when {
                        editable.length == 0 -> {
                            edts.firstOrNull { it.text.isEmpty() }?.requestFocus()
                        }
                        edts.firstOrNull { it.text.isEmpty() } != null -> {
                            edts.firstOrNull { it.text.isEmpty() }?.requestFocus()
                        }
                        else -> {
                            val code = edts.joinToString(separator = "") {
                                it.text.toString()
                            }
                            validCode(edts.last(), code)
                        }
                    }
                }
            }

            override fun beforeTextChanged(
                charSequence: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

        }
    }

    /**
     * Handles Delete on key down. In an empty box it clears the previous box and focuses it, so
     * repeated presses walk left; in a filled box it clears that box. In the first box p is 0, so
     * nothing moves. Returning false leaves the event unconsumed, so the EditText's own handling
     * still runs.
     */
    private fun keyListener(): View.OnKeyListener {
        return View.OnKeyListener { view, i, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                val edt = view as EditText
                if (edt.text.isEmpty()) {
                    val p = edts.indexOf(edt)
                    if (p > 0) {
                        edts[p - 1].setText("")
                        edts[p - 1].requestFocus()
                    }
                } else {
                    edt.setText("")
                }
            }
            false
        }
    }

    /**
     * Dismisses the progress dialog, empties every box and shakes the row. withFocus sets
     * edtFocusEnabled only for the clearing loop. With true, each clear triggers the watcher's
     * focus move, which ends on box 1 as the first empty box; with false, the watchers do nothing.
     * Clearing never reaches the submit branch, because each cleared box is itself empty.
     */
    fun clearCodeEdts(withFocus: Boolean) {
        progressDialog.dismiss()
        edtFocusEnabled = withFocus
        edts.forEach {
            it.text.clear()
        }
        // Reset right away so that later typing moves focus and auto-submits again.
        edtFocusEnabled = true

        // Error animation
        val animator = ObjectAnimator.ofFloat(
            edtsLyt, "translationX",
            0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f
        )
        animator.duration = 500
        animator.start()
    }

    /**
     * result is static: getInstance sets it before the activity starts, and onCreate and the
     * handlers read it. Since it is private here and written only in getInstance, it keeps its
     * value after this screen closes until the next getInstance call.
     */
    companion object {
        private var result: AuthSendCode.Response? = null
        /**
         * Launches the screen: pass null for password confirmation, or a send-code response for
         * code entry.
         */
        fun getInstance(activity: Activity, result: AuthSendCode.Response?) {
            val intent = Intent(activity, DeleteAccountActivity::class.java)
            this.result = result
            activity.startActivity(intent)
        }
    }

}
