/*
 * Lets the user set a new app-lock code, or first confirm the saved one, as a four-digit PIN, a
 * six-digit PIN or a text password, on a screen built entirely in code. The launch extra sets
 * `action`. In auth mode the saved code must be typed before the screen switches to new mode. In
 * new mode the code is typed twice and saved to Prefs only after the two match. Every edit calls
 * invalidateOptionsMenu, so onCreateOptionsMenu decides whether the OK item shows. If the lock was
 * not yet enabled, saving goes on to fetch the account's primary number and request a code for it.
 */
package us.jalrelin.app.ui.lock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.ArrayList

import nexus.appui.ui.BaseActivity
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession

import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.CustomNumberKeys
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class EditLockActivity public constructor() : BaseActivity() {

    /**
     * Holds "pin4", "pin6" or "password". This picks which editor is read, how many circles are
     * drawn and which length filter applies.
     */
    private var type = "pin4"
    /**
     * Holds ACTION_AUTH or ACTION_NEW from the launch extra. It is switched to ACTION_NEW once the
     * saved code has been confirmed.
     */
    private var action: String? = null
    /**
     * True while the second, confirming entry is being typed. During that entry `passcode` holds
     * the first entry for comparison.
     */
    private var reEnter = false

    private lateinit var pinEdt: EditText
    private lateinit var passEdt: EditText
    private lateinit var circlesLyt: LinearLayout
    private lateinit var enterTv: TextView
    private lateinit var customNumbers: CustomNumberKeys
    private var passcode: String = ""

    /**
     * Collects the account and send-code subscriptions so that onDestroy can dispose them
     * together.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        action = intent.getStringExtra(EXTRA_ACTION)
        // In auth mode the saved format is loaded so the existing code can be typed in the same
        // format it was stored in.
        if (ACTION_AUTH == action) {
            type = Prefs.getStringPref("pref_pass_type", "pin4") ?: "pin4"
        }

        setActivityTitle(getString(R.string.change_passcode), true)

        val font = AppUtils.getFont()
        val lrSize = AndroidUtils.dp(25f)
        val tbSize = AndroidUtils.dp(10f)

        val scrollView = ScrollView(this)
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(scrollView, ViewUtils.frameMatchMatch())

        val rootLyt = FrameLayout(this)
        rootLyt.setBackgroundColor(theme.getColor("key_mainBackground"))

        scrollView.addView(rootLyt, ViewUtils.scrollMatchMatch())

        val contentLyt = LinearLayout(this)
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.setPadding(0, 0, 0, lrSize)
        rootLyt.addView(contentLyt, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))

        enterTv = TextView(this)
        contentLyt.addView(enterTv, ViewUtils.linearMatchWrap())
        enterTv.typeface = font
        enterTv.setTextColor(theme.getColor("key_rowTextBlack"))
        enterTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        enterTv.gravity = Gravity.CENTER
        enterTv.setPadding(0, tbSize, 0, lrSize)

        circlesLyt = LinearLayout(this)
        circlesLyt.orientation = LinearLayout.HORIZONTAL
        circlesLyt.setPadding(tbSize, tbSize, tbSize, tbSize)
        circlesLyt.gravity = Gravity.CENTER_HORIZONTAL
        contentLyt.addView(circlesLyt, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))
        // Starts with four empty circles. The text watcher redraws them with the real count on
        // each edit, so a stored pin6 shows six after the first digit.
        addCircles(4, 0)

        val edTextListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Rebuilds the menu on each edit so OK appears only while the input passes
            // onCreateOptionsMenu's checks. In PIN mode it fills one circle per character; for
            // example, three digits in pin6 fill three of six circles.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                invalidateOptionsMenu()

                if (circlesLyt.visibility == View.VISIBLE) {
                    addCircles(if ("pin4" == type) 4 else 6, s.length)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        }

        passEdt = EditText(this)
        val passLp = ViewUtils.linearMatchWrap()
        passLp.setMargins(AndroidUtils.dp(15f), tbSize, AndroidUtils.dp(15f), tbSize)
        contentLyt.addView(passEdt, passLp)
        passEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        passEdt.gravity = Gravity.CENTER
        passEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passEdt.visibility = View.GONE
        passEdt.letterSpacing = 0.2f
        passEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(25))
        passEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        passEdt.addTextChangedListener(edTextListener)

        // This editor is never added to the layout. It is handed to CustomNumberKeys, and its text
        // is what the PIN branches read. The limit of six is narrowed by setPassType.
        pinEdt = EditText(this)
        pinEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
        pinEdt.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        pinEdt.addTextChangedListener(edTextListener)

        // The keypad takes half the display height, for example 960 px on a 1920 px display. It
        // falls back to 400dp when the height is not positive.
        val p = AppUtils.getDisplaySize(this)
        var h: Int = AndroidUtils.dp(400f)
        if (p.y > 0) {
            h = (p.y * 0.5).toInt()
        }
        customNumbers = CustomNumberKeys(this, false, pinEdt)
        contentLyt.addView(customNumbers, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, h, 0f))

        val typeTv = TextView(this)
        val tLp = ViewUtils.linearWrapWrap()
        tLp.gravity = Gravity.CENTER_HORIZONTAL
        tLp.bottomMargin = tbSize
        contentLyt.addView(typeTv, tLp)
        typeTv.typeface = font
        typeTv.setTextColor(theme.getColor("key_primaryColor"))
        typeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeTv.gravity = Gravity.CENTER
        typeTv.setText(R.string.code_format)
        typeTv.setPadding(tbSize, tbSize, tbSize, tbSize)
        typeTv.setBackgroundResource(ViewUtils.selectableResId(this))
        typeTv.isClickable = true

        // In the picker, item 0 swaps pin4 and pin6, and from password it goes to pin4. Item 1
        // selects password and does nothing if that is already the type. Every real switch clears
        // reEnter, so the first entry has to be made again in the new format.
        typeTv.setOnClickListener {
            val items = ArrayList<SelectMenuItem>()
            val title: String
            if ("pin4" == type) {
                title = getString(R.string.six_code)
                items.add(SelectMenuItem(title))
            } else {
                title = getString(R.string.four_code)
                items.add(SelectMenuItem(title))
            }

            val title2 = getString(R.string.latter_and_numbers)
            items.add(SelectMenuItem(title2))

            val sheet = SelectMenuSheet(this@EditLockActivity, null, items, false, null)
            sheet.showDialog { position ->
                if (position == 0) {
                    if ("pin4" == type) {
                        type = "pin6"
                        addCircles(6, 0)
                    } else {
                        type = "pin4"
                        addCircles(4, 0)
                    }

                    reEnter = false
                    setPassType()
                } else {
                    if ("password" == type) {
                        return@showDialog
                    }
                    reEnter = false
                    type = "password"

                    setPassType()
                }
            }
        }

        setPassType()
    }

    /**
     * Rebuilds the row with circlesCount circles. Circles numbered up to `selected` get the text
     * colour as their first getCircle argument, and the rest get 0.
     */
    private fun addCircles(circlesCount: Int, selected: Int) {
        circlesLyt.removeAllViews()
        val cLp = ViewUtils.linearParams(22, 22)
        cLp.setMargins(AndroidUtils.dp(10f), 0, AndroidUtils.dp(10f), 0)

        for (i in 1..circlesCount) {
            val circle = View(this)
            circlesLyt.addView(circle, cLp)
            circle.background = ViewUtils.getCircle(if (i > selected) 0 else theme.getColor("key_rowTextBlack"),
                    theme.getColor("key_rowTextBlack"))
        }
    }

    /**
     * Shows either the password field or the keypad with its circles, and clears that editor's
     * text. The clear fires the watcher, which refreshes the menu and the circles.
     */
    private fun setPassType() {
        if ("pin4" != type && "pin6" != type) {
            passEdt.setText("")
            passEdt.visibility = View.VISIBLE
            customNumbers.visibility = View.GONE
            circlesLyt.visibility = View.GONE
            passEdt.requestFocus()
        } else {
            passEdt.visibility = View.GONE
            customNumbers.visibility = View.VISIBLE
            pinEdt.setText("")
            // The limit matches the PIN size, so typed digits can never outnumber the circles.
            pinEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(if ("pin4" == type) 4 else 6))
            circlesLyt.visibility = View.VISIBLE
        }

        enterTv.setText(R.string.enter_your_new_passcode)
    }

    /**
     * Shows OK only when the current editor holds at least minLen characters (four for a password,
     * which is capped at 25). A confirming entry must also equal `passcode`. In auth mode the
     * entry must equal the saved pref_pass: with "1234" saved, "123" shows no OK and "1234" does.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val v: String
        val minLen: Int
        if ("pin4" == type) {
            minLen = 4
            v = pinEdt.text.toString()
        } else if ("pin6" == type) {
            minLen = 6
            v = pinEdt.text.toString()
        } else {
            minLen = 4
            v = passEdt.text.toString()
        }

        val showOk: Boolean
        showOk = if (v.length >= minLen) {
            if (ACTION_NEW == action) {
                if (reEnter) {
                    v == passcode
                } else {
                    true
                }
            } else if (ACTION_AUTH == action) {
                v == Prefs.getStringPref("pref_pass", "")
            } else {
                if (reEnter) {
                    v == passcode
                } else {
                    true
                }
            }
        } else {
            false
        }

        if (showOk) {
            // Item id 55 is the one onOptionsItemSelected acts on.
            menu.add(0, 55, 0, R.string.ok)
                    .setIcon(ViewUtils.getMenuIcon(R.drawable.ic_done_black_24dp, this))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 55) {
            // Reads the same editor that onCreateOptionsMenu checked for the current type.
            val edt: EditText = if ("pin4" == type || "pin6" == type) {
                pinEdt
            } else {
                passEdt
            }

            val v = edt.text.toString()
            if (ACTION_NEW == action) {
                if (reEnter) {
                    // This is reached only when the confirmation matched, because OK is hidden
                    // otherwise. Type and code are saved together.
                    Prefs.setStringPref("pref_pass_type", type)
                    Prefs.setStringPref("pref_pass", v)
                    // If the lock is already enabled the screen just closes. Otherwise the account
                    // lookup and code request follow.
                    if (MainController.isLockEnabled) {
                        finish()
                    } else {
                        accountNumber()
                    }
                } else {
                    // Keeps the first entry and clears the field. The clear also refreshes the
                    // menu, which now demands a match.
                    reEnter = true
                    passcode = v

                    edt.setText("")
                    if ("pin4" == type || "pin6" == type) {
                        enterTv.setText(R.string.re_enter_passcode)
                    } else {
                        enterTv.setText(R.string.re_enter_password)
                    }
                }
            } else if (ACTION_AUTH == action) {
                // The saved code has been confirmed here. The screen switches to new mode keeping
                // the stored type, and setPassType clears the input.
                action = ACTION_NEW
                setPassType()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows progress, then loads the current account. If it has a primary number, sendCode runs on
     * the UI thread and later dismisses the dialog. A missing number or an error only dismisses
     * the dialog.
     */
    private fun accountNumber() {
        progressDialog.show()

        bag.add(getAccount(NCPCore.getInstance()).getCurrentAccount()
                .subscribe({ accountObject ->
                    val number = accountObject.primaryNumber
                    if (number != null) {
                        runOnUiThread {
                            sendCode(number)
                        }
                    } else {
                        runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                }, { throwable ->
                    runOnUiThread {
                        progressDialog.dismiss()
                    }
                }))
    }

    override fun onBackPressed() {
        // Back during confirmation drops the first entry and returns to the first step instead of
        // closing the screen.
        if (reEnter) {
            reEnter = false
            passcode = ""
            setPassType()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Requests a code for the number with the "PHONE" kind, then passes the response to
     * SetTrustedActivity. On failure it shows a retry dialog. Without a core connection it only
     * dismisses the progress dialog.
     */
    private fun sendCode(v: String) {
        if (AppUtils.isCoreConnected(this)) {
            bag.add(getSession(NCPCore.getInstance()).requestSendCode(v, "PHONE")
                    .subscribe({ response ->
                        progressDialog.dismiss()
                        SetTrustedActivity.getInstance(this@EditLockActivity, response)
                    }, {
                        progressDialog.dismiss()
                        ViewUtils.showDialog(this, null, getString(nexus.chatui.R.string.request_error_repeat), null)
                    })
            )
        } else {
            progressDialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK from any activity started from here closes this screen as well.
        if (resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes all pending subscriptions so their callbacks no longer run against this screen.
        bag.clear()
    }

    companion object {
        /**
         * This "edit" value is what turns on auth mode.
         */
        public const val ACTION_AUTH: String = "edit"
        public const val ACTION_NEW: String = "new"
        public const val EXTRA_ACTION: String = "action"

        /**
         * Starts the activity with the given action instead of returning an instance. A null
         * action goes through the new-mode menu checks, but tapping OK then does nothing.
         */
        public fun getInstance(activity: Activity, action: String?) {
            val intent = Intent(activity, EditLockActivity::class.java)
            intent.putExtra(EXTRA_ACTION, action)
            activity.startActivity(intent)
        }
    }
}
