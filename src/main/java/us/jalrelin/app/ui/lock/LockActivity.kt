/*
 * Locks the app behind the stored passcode, with the whole screen built in code. For PIN types the
 * number keys are given pinEdt, and its text watcher redraws the circles and checks the entry once
 * it reaches full length; for the password type passEdt is checked when the keyboard's Done is
 * pressed. check counts wrong entries in memory and, on the fifth, stores an end time in
 * KEY_ATTEMPT_TIME, so a block outlasts this screen but the counter does not. A main-thread
 * handler restores the prompt when the block ends, and onDestroy cancels it.
 */
package us.jalrelin.app.ui.lock

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils

import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.CustomNumberKeys
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

/**
 * Unlock screen. Checks the PIN or password that EditLockActivity stored (or the fingerprint, when
 * enabled) and returns RESULT_OK with the boolean extra "result": true when unlocked, false when
 * the user backed out. After MAX_ATTEMPTS wrong entries input is refused for BLOCK_TIME.
 */
class LockActivity : BaseActivity(false) {

    private var type = Prefs.PASS_TYPE_PIN4
    /**
     * Wrong entries since the last block. A new LockActivity starts again at zero, but a block
     * time already stored still applies.
     */
    private var attempts = 0

    private lateinit var enterTv: TextView
    private lateinit var circlesLyt: LinearLayout
    private lateinit var pinEdt: EditText
    private lateinit var passEdt: EditText
    private lateinit var customNumbers: CustomNumberKeys

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only the prompt text is reset here; whether input is accepted again is decided by isBlocked
     * reading the stored time.
     */
    private val unblock = Runnable { enterTv.setText(R.string.enter_your_passcode) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing pref falls back to the 4-digit PIN.
        type = Prefs.getStringPref(Prefs.KEY_PASS_TYPE, Prefs.PASS_TYPE_PIN4) ?: Prefs.PASS_TYPE_PIN4
        // The fingerprint is offered only when the user turned it on and the device has a usable
        // biometric enrolled right now.
        val bio = Prefs.getBoolPref(Prefs.KEY_USE_FINGER, false) && AppUtils.bioAvailable(this)
        val tbSize = AndroidUtils.dp(10f)

        val rootLyt = FrameLayout(this)
        rootLyt.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(rootLyt, ViewUtils.frameMatchMatch())

        val contentLyt = LinearLayout(this)
        contentLyt.orientation = LinearLayout.VERTICAL
        rootLyt.addView(contentLyt, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))

        enterTv = TextView(this)
        contentLyt.addView(enterTv, ViewUtils.linearMatchWrap())
        enterTv.typeface = AppUtils.getFont()
        enterTv.setTextColor(theme.getColor("key_rowTextBlack"))
        enterTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        enterTv.gravity = Gravity.CENTER
        enterTv.setPadding(0, tbSize, 0, AndroidUtils.dp(25f))
        enterTv.setText(R.string.enter_your_passcode)

        circlesLyt = LinearLayout(this)
        circlesLyt.orientation = LinearLayout.HORIZONTAL
        circlesLyt.gravity = Gravity.CENTER_HORIZONTAL
        circlesLyt.setPadding(tbSize, tbSize, tbSize, tbSize)
        contentLyt.addView(circlesLyt, ViewUtils.linearMatchWrap())

        passEdt = EditText(this)
        val passLp = ViewUtils.linearMatchWrap()
        passLp.setMargins(AndroidUtils.dp(15f), tbSize, AndroidUtils.dp(15f), tbSize)
        contentLyt.addView(passEdt, passLp)
        passEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        passEdt.gravity = Gravity.CENTER
        passEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passEdt.imeOptions = EditorInfo.IME_ACTION_DONE
        passEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(25))
        passEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        // Returning true consumes every editor action, not just Done.
        passEdt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) check(passEdt.text.toString())
            true
        }

        pinEdt = EditText(this)
        // check clears pinEdt, which fires this watcher again with length 0, so all circles go
        // back to empty.
        pinEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(pinLength()))
        pinEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // For example, PIN4 with two digits typed gives two filled circles and two hollow
                // ones; a PIN6 check runs on the sixth digit.
                addCircles(pinLength(), s.length)
                if (s.length == pinLength()) check(s.toString())
            }
        })

        val p = AppUtils.getDisplaySize(this)
        // The number keys take half the display height; if the reported height is 0 or less, 400dp
        // is used.
        val h = if (p.y > 0) (p.y * 0.5).toInt() else AndroidUtils.dp(400f)
        customNumbers = CustomNumberKeys(this, bio, pinEdt)
        contentLyt.addView(customNumbers, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, h, 0f))
        customNumbers.imgFinger.setOnClickListener { showBiometric() }

        if (Prefs.PASS_TYPE_PASSWORD == type) {
            circlesLyt.visibility = View.GONE
            customNumbers.visibility = View.GONE
            passEdt.requestFocus()
        } else {
            passEdt.visibility = View.GONE
            addCircles(pinLength(), 0)
        }

        if (isBlocked()) {
            block()
        } else if (bio) {
            showBiometric()
        }
    }

    /**
     * Every type except PIN6 gives 4, the password type included, where pinEdt stays unused behind
     * the hidden keys.
     */
    private fun pinLength(): Int = if (Prefs.PASS_TYPE_PIN6 == type) 6 else 4

    private fun addCircles(circlesCount: Int, selected: Int) {
        circlesLyt.removeAllViews()
        // The circle size of 22 is used as given, while the margins go through dp.
        val cLp = ViewUtils.linearParams(22, 22)
        cLp.setMargins(AndroidUtils.dp(10f), 0, AndroidUtils.dp(10f), 0)
        for (i in 1..circlesCount) {
            val circle = View(this)
            circlesLyt.addView(circle, cLp)
            // Circles are numbered from 1, so with selected = 2 circles 1 and 2 take the text
            // color and the rest get fill 0 inside the same outline color.
            circle.background = ViewUtils.getCircle(if (i > selected) 0 else theme.getColor("key_rowTextBlack"),
                    theme.getColor("key_rowTextBlack"))
        }
    }

    /**
     * The stored value is an end time in milliseconds; the default of 0 means not blocked.
     */
    private fun isBlocked(): Boolean = System.currentTimeMillis() < Prefs.getLongPref(Prefs.KEY_ATTEMPT_TIME, 0L)

    /**
     * Shows the wait message until the stored block time has passed.
     */
    private fun block() {
        enterTv.setText(R.string.try_after_sec)
        // Any earlier pending unblock is removed so only one is queued. The delay is the time
        // left, for example about 30,000 ms right after the fifth failure; a delay already past
        // runs at once.
        handler.removeCallbacks(unblock)
        handler.postDelayed(unblock, Prefs.getLongPref(Prefs.KEY_ATTEMPT_TIME, 0L) - System.currentTimeMillis())
    }

    private fun check(value: String) {
        // Both fields are cleared first, so every submitted value, right or wrong, leaves the
        // input empty.
        pinEdt.setText("")
        passEdt.setText("")
        if (isBlocked()) {
            block()
            return
        }
        // A plain string compare; when no passcode is stored the pref gives null, no entry can
        // equal it, and every try counts as wrong.
        if (value == Prefs.getStringPref(Prefs.KEY_PASS, null)) {
            unlocked()
            return
        }
        // Fewer than five wrong entries show no message and only clear the field. The fifth resets
        // the counter, stores now + 30,000 ms, shows a toast and blocks.
        attempts++
        if (attempts >= MAX_ATTEMPTS) {
            attempts = 0
            Prefs.setLongPref(Prefs.KEY_ATTEMPT_TIME, System.currentTimeMillis() + BLOCK_TIME)
            AppUtils.toast(this, R.string.many_wrong_attempt)
            block()
        }
    }

    private fun showBiometric() {
        // BiometricPrompt exists only from API 28, so on older devices, or while blocked, the
        // fingerprint button does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isBlocked()) return
        try {
            BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.verify_you_identity))
                .setDescription(getString(R.string.use_finger_to_verify))
                .setNegativeButton(getString(R.string.cancel), mainExecutor) { _, _ -> }
                .build()
                .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // A biometric success unlocks just as a correct passcode does and leaves
                        // the attempt counter alone.
                        unlocked()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Only lockout changes the prompt text; other errors, such as the user
                        // cancelling, leave the screen ready for passcode entry.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
                            enterTv.setText(R.string.filed_finger5)
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The unlock time restarts the auto-lock timeout, so returning to the app does not lock again
     * at once.
     */
    private fun unlocked() {
        Prefs.setLongPref(Prefs.KEY_AUTO_LOCK_TIME, System.currentTimeMillis())
        setResult(Activity.RESULT_OK, Intent().putExtra("result", true))
        finish()
    }

    override fun onBackPressed() {
        // Backing out still returns RESULT_OK, so callers must read the "result" extra to learn
        // whether the app was unlocked.
        setResult(Activity.RESULT_OK, Intent().putExtra("result", false))
        finish()
    }

    override fun onDestroy() {
        // Removes a pending unblock so it does not touch enterTv after the activity is gone.
        handler.removeCallbacks(unblock)
        super.onDestroy()
    }

    companion object {
        private const val MAX_ATTEMPTS = 5
        private const val BLOCK_TIME = 30_000L

        @JvmStatic
        fun getInstance(activity: Activity, requestCode: Int) {
            // The outcome reaches the caller's onActivityResult under this requestCode.
            activity.startActivityForResult(Intent(activity, LockActivity::class.java), requestCode)
        }
    }
}
