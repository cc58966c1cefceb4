/*
 * Lets the user set an account password or change an existing one, on a screen built entirely in
 * code as a scroll view holding one card of label and field rows. On creation it loads the account
 * settings, and whether a password already exists decides the `change` mode: the title, whether
 * the current-password row is shown, and which path the save action takes. Every keystroke
 * rebuilds the options menu, so the save item appears only once the fields are consistent.
 * Changing sends the current password to get a reference ID and then sets the new password;
 * setting fresh requests a code and hands off to `SetPasswordActivity`. All requests go into one
 * disposable bag, which is cleared in `onDestroy`.
 */
package us.jalrelin.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession
import nexus.core.methods.EndpointError
import nexus.core.methods.auth.AuthPasswordLogin
import nexus.core.methods.auth.AuthSendCode

import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

/**
 * Screen state lives in `change` and the lateinit views. The views are assigned in `onCreate`, so
 * `onCreateOptionsMenu`, the listeners and the request callbacks may only run after it.
 */
class StartSetPasswordActivity : BaseActivity() {


    companion object {
        const val TAG = "SetPasswordActivity"
        /**
         * Item ID of the save action, added in `onCreateOptionsMenu` and matched in
         * `onOptionsItemSelected`.
         */
        private const val MENU_EDIT = 101
    }
    /**
     * Holds every subscription started here (settings load, auth, send code, set password), so
     * `onDestroy` can drop all of them at once.
     */
    private val bag = CompositeDisposable()
    /**
     * True when the account already has a password, which means the current password is required.
     * It starts false, is set by the settings load, and the forgot-password link forces it back to
     * false.
     */
    private var change: Boolean = false

    /**
     * Forgot-password link; it hides itself when tapped.
     */
    private lateinit var resetTv: TextView
    /**
     * Row holding the current-password field. It starts hidden and is shown only in change mode,
     * together with `dividerView`.
     */
    private lateinit var currentLyt: LinearLayout
    private lateinit var dividerView: View
    private lateinit var currentEdt: AppCompatEditText
    private lateinit var newEdt: AppCompatEditText
    private lateinit var confirmEdt: AppCompatEditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.set_password), true)
        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewUtils.scrollMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isFillViewport = true
        setContentView(scrollView)
        // The background is set after `setContentView`, on the same view object, so the order does
        // not affect the result.
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))

        val mainLinear = LinearLayout(this)
        scrollView.addView(mainLinear, ViewUtils.scrollMatchWrap())
        mainLinear.orientation = LinearLayout.VERTICAL
        // Making the container focusable in touch mode lets it take focus instead of the first
        // edit text, so the keyboard does not pop up on entry.
        mainLinear.isFocusableInTouchMode = true
        mainLinear.isFocusable = true

        val typeface = AppUtils.getFont()

        val p20 = AndroidUtils.dp(20f)
        val p10 = AndroidUtils.dp(10f)
        val p5 = AndroidUtils.dp(5f)

        // One filter array shared by all three password fields, capping input at 25 characters.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(25)

        // Weights of 0.4 and 0.6 with zero width split each row 40/60 between the label and the
        // field.
        val tvLp = ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f)
        val edtLp = ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f)
        val dLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dp(1f), 0f)

        val cardPass = CardView(this)
        val lp = ViewUtils.linearMatchWrap()
        lp.setMargins(
                ViewUtils.getCardMargin(),
                AndroidUtils.dp(25f),
                ViewUtils.getCardMargin(),
                p10
        )
        mainLinear.addView(cardPass, lp)
        cardPass.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardPass.radius = ViewUtils.getCardRadius()
        cardPass.setContentPadding(p20, 0, p20, 0)
        cardPass.cardElevation = AndroidUtils.dp(1f).toFloat()


        val cardLyt = LinearLayout(this)
        cardPass.addView(cardLyt, ViewUtils.cardMatchWrap())
        cardLyt.orientation = LinearLayout.VERTICAL

        currentLyt = LinearLayout(this)
        currentLyt.setPadding(0, 0, p10, 0)
        cardLyt.addView(currentLyt, ViewUtils.cardMatchWrap())
        currentLyt.orientation = LinearLayout.HORIZONTAL
        currentLyt.gravity = Gravity.CENTER_VERTICAL
        // Hidden until `initSettings` learns that a password exists.
        currentLyt.visibility = View.GONE

        val currentTv = TextView(this)
        currentTv.setTextColor(theme.getColor("key_rowTextBlack"))
        currentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        currentTv.setText(R.string.current)
        currentLyt.addView(currentTv, tvLp)
        currentTv.typeface = typeface

        currentEdt = AppCompatEditText(this)
        currentLyt.addView(currentEdt, edtLp)
        currentEdt.isEnabled = true
        currentEdt.setHint(R.string.password)
        currentEdt.setSingleLine(true)
        currentEdt.setBackgroundColor(Color.TRANSPARENT)
        currentEdt.filters = filters
        currentEdt.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        currentEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        currentEdt.setHintTextColor(theme.getColor("key_greyColor"))
        currentEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        currentEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Rebuilding the menu on every change keeps the save item's visibility in step with
            // the field contents.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                invalidateOptionsMenu()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        dividerView = View(this)
        dividerView.setBackgroundColor(theme.getColor("key_dividerGrey"))
        cardLyt.addView(dividerView, dLp)
        dividerView.visibility = View.GONE

        val newLyt = LinearLayout(this)
        newLyt.setPadding(0, 0, p10, 0)
        cardLyt.addView(newLyt, ViewUtils.cardMatchWrap())
        newLyt.orientation = LinearLayout.HORIZONTAL
        newLyt.gravity = Gravity.CENTER_VERTICAL

        val newTv = TextView(this)
        newTv.setTextColor(theme.getColor("key_rowTextBlack"))
        newTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        newTv.setText(R.string.new_password)
        newLyt.addView(newTv, tvLp)
        newTv.typeface = typeface

        newEdt = AppCompatEditText(this)
        newLyt.addView(newEdt, edtLp)
        newEdt.isEnabled = true
        newEdt.setHint(R.string.password)
        newEdt.setBackgroundColor(Color.TRANSPARENT)
        newEdt.setSingleLine(true)
        newEdt.filters = filters
        newEdt.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        newEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        newEdt.setHintTextColor(theme.getColor("key_greyColor"))
        newEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        newEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                invalidateOptionsMenu()
            }

            // The rule error is shown on the new-password field while typing. It does not stop
            // saving: the save item checks only that the fields are non-empty and match.
            override fun afterTextChanged(s: Editable) {
                val password = newEdt.text.toString().trim()
                if (AppUtils.isValidPassword(password)) {
                    newEdt.error = null
                } else {
                    newEdt.error = getString(R.string.password_rules)
                }
            }
        })

        val nDv = View(this)
        nDv.setBackgroundColor(theme.getColor("key_dividerGrey"))
        cardLyt.addView(nDv, dLp)

        val confirmLyt = LinearLayout(this)
        confirmLyt.setPadding(0, 0, p10, 0)
        cardLyt.addView(confirmLyt, ViewUtils.cardMatchWrap())
        confirmLyt.orientation = LinearLayout.HORIZONTAL
        confirmLyt.gravity = Gravity.CENTER_VERTICAL

        val confirmTv = TextView(this)
        confirmTv.setTextColor(theme.getColor("key_rowTextBlack"))
        confirmTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        confirmTv.setText(R.string.confirm_new)
        confirmLyt.addView(confirmTv, tvLp)
        confirmTv.typeface = typeface

        confirmEdt = AppCompatEditText(this)
        confirmLyt.addView(confirmEdt, edtLp)
        confirmEdt.isEnabled = true
        confirmEdt.setHint(R.string.password)
        confirmEdt.setBackgroundColor(Color.TRANSPARENT)
        confirmEdt.setSingleLine(true)
        confirmEdt.filters = filters
        confirmEdt.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        confirmEdt.setHintTextColor(theme.getColor("key_greyColor"))
        confirmEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        confirmEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                invalidateOptionsMenu()
            }

            // The mismatch error is updated only while the new password passes the rule check.
            // When the new password is invalid, any earlier error on this field stays as it was.
            // For example, new "abc1!" that is valid and confirm "abc1" shows the mismatch error.
            override fun afterTextChanged(s: Editable) {
                val password = newEdt.text.toString().trim()
                val confirm = confirmEdt.text.toString().trim()
                if (AppUtils.isValidPassword(password)) {
                    if (password == confirm) {
                        confirmEdt.error = null
                    } else {
                        confirmEdt.error = getString(R.string.password_dont_match)
                    }
                }
            }
        })

        val infoTv = TextView(this)
        mainLinear.addView(infoTv, ViewUtils.linearMatchWrap())
        infoTv.typeface = typeface
        // Appends the allowed special characters in parentheses after the localized password
        // description.
        infoTv.text = String.format(
                "%s (!@#&()–[{}]:;',?/*~\$^+=<>)",
                getString(R.string.password_desc)
        )
        infoTv.setTextColor(theme.getColor("key_greyColor"))
        infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        infoTv.setPadding(ViewUtils.getDescPadding(), p5, ViewUtils.getDescPadding(), p10)


        resetTv = TextView(this)
        val rLp = ViewUtils.linearWrapWrap()
        rLp.setMargins(0, AndroidUtils.dp(30f), 0, AndroidUtils.dp(20f))
        rLp.gravity = Gravity.CENTER_HORIZONTAL
        mainLinear.addView(resetTv, rLp)
        resetTv.typeface = typeface
        resetTv.setText(R.string.forgot_password)
        resetTv.setTextColor(theme.getColor("key_primaryColor"))
        resetTv.setBackgroundResource(ViewUtils.selectableResId(this))
        resetTv.isClickable = true
        resetTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        resetTv.setPadding(p20, p5, p20, p5)

        // Switches to set mode, where no current password is needed, and hides the link and the
        // current row. It does not call `invalidateOptionsMenu`, so the save item's visibility is
        // recomputed only on the next keystroke.
        resetTv.setOnClickListener {
            change = false
            currentLyt.visibility = View.GONE
            resetTv.visibility = View.GONE
            dividerView.visibility = View.GONE
            ViewUtils.showDialog(
                    this,
                    null,
                    getString(R.string.enter_your_new_password),
                    null
            )
        }

        // Runs last, because its callback touches `currentLyt` and `dividerView`, which must
        // already exist.
        initSettings()
    }

    /**
     * Loads the current settings behind a progress dialog and picks change or set mode from them.
     */
    private fun initSettings() {
        progressDialog.show()
        bag.add(
                getAccount(NCPCore.getInstance()).getCurrentSettings().subscribe(
                        { settings ->
                            if (!isDestroyed) {
                                progressDialog.dismiss()
                                val settingsParams = settings.settingsParams
                                // A missing settings params, user or auth info counts as no
                                // password. For example, an `authInfo` of null gives `change` =
                                // false.
                                change = settingsParams?.user?.authInfo?.hasPassword ?: false
                                if (change) {
                                    setActivityTitle(getString(R.string.change_password), true)
                                    currentLyt.visibility = View.VISIBLE
                                    dividerView.visibility = View.VISIBLE
                                } else {
                                    setActivityTitle(getString(R.string.set_password), true)
                                    currentLyt.visibility = View.GONE
                                    dividerView.visibility = View.GONE
                                }
                                // `change` may have flipped, and the save rule depends on it, so
                                // the menu is rebuilt.
                                invalidateOptionsMenu()
                            }
                        }, { e ->
                    progressDialog.dismiss()
                    // On failure the screen stays in its initial set mode and only the error is
                    // logged.
                    Log.e(TAG, "onError: $e")
                }
                )
        )
    }


    /**
     * Called again after every `invalidateOptionsMenu`. The save item is always added, and its
     * visibility carries the rule. Fields are trimmed, so "   " counts as empty. For example, in
     * change mode with current "old", new "Ab1!" and confirm "Ab1!", the item is visible; clearing
     * the current field hides it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val password = newEdt.text.toString().trim()
        val repeat = confirmEdt.text.toString().trim()
        val enable: Boolean
        if (change) {
            val current = currentEdt.text.toString().trim()
            enable = current.isNotEmpty() && password.isNotEmpty() && password == repeat
        } else {
            enable = password.isNotEmpty() && password == repeat
        }
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.save)
                .setIcon(
                        ViewUtils.getMenuIcon(
                                R.drawable.ic_done_black_24dp,
                                this
                        )
                )
                .setVisible(enable)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Change mode verifies the current password first. Set mode sends the new password straight
     * into the code flow. Both paths return true, so the super handler is skipped for this item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_EDIT) {
            if (change) {
                val current = currentEdt.text.toString().trim()
                getReferenceId(confirmEdt, current)
            } else {
                val password = newEdt.text.toString().trim()
                sendCode(password)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * `view` is used only to hide the keyboard. When the core is not connected, nothing happens
     * and no dialog is shown.
     */
    private fun getReferenceId(view: View, password: String) {
        if (AppUtils.isCoreConnected(this)) {
            ViewUtils.hideSoftKeyboard(this, view)
            progressDialog.show()
            bag.add(
                    getSession(NCPCore.getInstance()).requestAuthPassword(password)
                            .subscribe(
                                    {
                                        // The new password is read at response time rather than
                                        // when save was tapped. The progress dialog stays up here
                                        // and is dismissed in `setPassword`.
                                        val newPassword = newEdt.text.toString().trim()
                                        setPassword(it.referenceID, newPassword)
                                    }, { e ->
                                progressDialog.dismiss()
                                var errorTxt =
                                        nexus.chatui.R.string.request_error_repeat
                                // A failure is cast to `EndpointError`; only the wrong-password ID
                                // gets its own message, and every other ID falls back to the
                                // generic repeat message.
                                val error = e as EndpointError
                                if (error.id == AuthPasswordLogin.Error.wrongPassword) {
                                    errorTxt = R.string.wrong_password
                                }
                                dialog = ViewUtils.showErrorDialog(
                                        this,
                                        null,
                                        getString(errorTxt),
                                        false
                                )

                            }
                            )
            )
        }
    }

    /**
     * Requests a code with both arguments null. On success it passes the typed password and the
     * response to `SetPasswordActivity.getInstance`, and the result comes back in
     * `onActivityResult`.
     */
    private fun sendCode(password: String) {
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag.add(
                    getSession(NCPCore.getInstance())
                            .requestSendCode(null, null)
                            .subscribe(
                                    {
                                        progressDialog.dismiss()
                                        SetPasswordActivity.getInstance(
                                                this,
                                                password,
                                                it
                                        )
                                    }, { e ->
                                progressDialog.dismiss()
                                var errorTxt =
                                        nexus.chatui.R.string.request_error_repeat
                                val error = e as EndpointError
                                // Only the no-phone-or-email ID gets its own message; other errors
                                // show the generic repeat message.
                                if (error.id == AuthSendCode.Error.noPhoneOrEmail) {
                                    errorTxt = R.string.no_phone_or_email
                                }
                                dialog = ViewUtils.showErrorDialog(
                                        this,
                                        null,
                                        getString(errorTxt),
                                        false
                                )

                            }
                            )
            )
        }
    }

    /**
     * Second step of change mode. It relies on `getReferenceId` having left the progress dialog
     * showing, and dismisses it on either outcome.
     */
    private fun setPassword(referenceId: String, password: String) {
        bag.add(
                getAccount(NCPCore.getInstance()).requestSetPassword(password, referenceId)
                        .subscribe(
                                {
                                    progressDialog.dismiss()
                                    // The success and failure dialogs use the same helper and
                                    // differ only in the message and the last flag, true here and
                                    // false on failure.
                                    ViewUtils.showErrorDialog(
                                            this,
                                            null,
                                            getString(R.string.password_changed),
                                            true
                                    )
                                }, {
                            progressDialog.dismiss()
                            ViewUtils.showErrorDialog(
                                    this,
                                    null,
                                    getString(R.string.error),
                                    false
                            )
                        }
                        )
        )
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Close this screen once the started password flow reports success
        if (requestCode == SetPasswordActivity.RESULT_CODE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * Clearing the bag first disposes pending requests, so no callback runs against the views
     * after destruction.
     */
    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }
}
