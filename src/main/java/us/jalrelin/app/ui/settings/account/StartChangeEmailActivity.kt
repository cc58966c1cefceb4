/*
 * Builds, in code, a screen where the user enters a new email address. The field is prefilled from
 * the current account's first email. The input is checked locally, then the core is asked whether
 * the address is already taken. If it is free, a confirmation code is requested and the address
 * plus the request's result go to ChangeEmailActivity.getInstance. Control runs from the continue
 * click through isValidEmail, checkEmail and sendCode. All Rx subscriptions share one
 * CompositeDisposable that is cleared in onDestroy. The screen finishes once a RESULT_OK arrives
 * for ChangeEmailActivity.RESULT_CODE.
 */
package us.jalrelin.app.ui.settings.account

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign

import java.util.regex.Pattern

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getSession

import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class StartChangeEmailActivity : BaseActivity() {


    /**
     * Assigned in onCreate before init() runs, so the account callback that writes into it always
     * finds it set; moving init() earlier would hit an uninitialized lateinit.
     */
    private lateinit var emailEdt: AppCompatEditText


    /**
     * Collects the subscriptions from init, checkEmail and sendCode so one clear in onDestroy
     * drops every pending callback.
     */
    private val bag = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard closed when the screen opens, even though the email field is
        // focusable and gets prefilled.
        this.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewUtils.frameMatchMatch()
        scrollView.isVerticalScrollBarEnabled = false
        // Stretches rootLyt to at least the viewport height, which the weighted bottomLyt needs to
        // have leftover space to fill.
        scrollView.isFillViewport = true
        scrollView.setFitsSystemWindows(true)
        setContentView(scrollView)
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setActivityTitle(getString(R.string.email_address), true)
        val rootLyt = LinearLayout(this)
        scrollView.addView(rootLyt, ViewUtils.frameMatchWrap())
        rootLyt.orientation = LinearLayout.VERTICAL
        val imageView = ImageView(this)

        val params = LinearLayout.LayoutParams(
            AndroidUtils.dp(100f),
            AndroidUtils.dp(100f)
        )
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.setMargins(0, AndroidUtils.dp(30f), 0, 0)
        rootLyt.addView(imageView, params)
        imageView.adjustViewBounds = true
        imageView.setImageResource(R.drawable.change_email)

        val textInput = TextInputLayout(this)
        textInput.setDefaultHintTextColor(AppUtils.getInputLytStatList())
        val lp1 = ViewUtils.linearMatchWrap()
        lp1.setMargins(0, AndroidUtils.dp(20f), 0, 0)
        rootLyt.addView(textInput, lp1)
        textInput.hint = getString(R.string.your_email)
        textInput.setPadding(
            AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f), 0
        )
        emailEdt = AppCompatEditText(this)
        textInput.addView(emailEdt, ViewUtils.linearMatchWrap())
        emailEdt.isFocusableInTouchMode = true
        // The email variation makes the soft keyboard offer an email layout while staying a
        // single-line text field.
        emailEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        emailEdt.isSingleLine = true
        emailEdt.setHintTextColor(theme.getColor("key_primaryColor"))
        emailEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        emailEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        val codeInput = TextInputLayout(this)
        codeInput.setDefaultHintTextColor(AppUtils.getInputLytStatList())
        val lp2 = ViewUtils.linearMatchWrap()
        lp2.setMargins(0, AndroidUtils.dp(20f), 0, 0)
        rootLyt.addView(codeInput, lp2)
        codeInput.hint = getString(R.string.confirm_code)
        codeInput.setPadding(
            AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f), 0
        )

        // The code field is created but kept hidden on this screen
        val confirmEdt = AppCompatEditText(this)
        codeInput.addView(confirmEdt, ViewUtils.linearMatchWrap())
        confirmEdt.isEnabled = true
        confirmEdt.isSingleLine = true
        confirmEdt.inputType = InputType.TYPE_CLASS_NUMBER
        confirmEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        confirmEdt.visibility = View.GONE


        val emailAddTv = ChatTextView(this)

        val emailAddLp = ViewUtils.linearWrapWrap()
        emailAddLp.gravity = Gravity.CENTER_HORIZONTAL

        rootLyt.addView(emailAddTv, emailAddLp)
        emailAddTv.gravity = Gravity.CENTER
        val p = AndroidUtils.dp(20f)
        emailAddTv.setPadding(p, p, p, p)
        emailAddTv.setTextColor(AndroidUtils.getColorResource(R.color.color_for_content_text))
        emailAddTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The flags overload of Html.fromHtml exists only from API 24 (N); older devices fall back
        // to the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            emailAddTv.text = Html.fromHtml(
                getString(R.string.add_email_text),
                Html.FROM_HTML_MODE_COMPACT
            )
        else
            @Suppress("DEPRECATION") emailAddTv.text = Html.fromHtml(getString(R.string.add_email_text))

        val bottomLyt = LinearLayout(this)
        bottomLyt.orientation = LinearLayout.VERTICAL
        // Zero height with weight 1 gives bottomLyt all the height left under the text; with
        // BOTTOM gravity this pins the button to the screen's bottom on short content.
        rootLyt.addView(bottomLyt, ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        bottomLyt.gravity = Gravity.BOTTOM
        bottomLyt.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))


        val continueBtn = Button(this)
        val bLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dp(47f), 0f)
        bLp.setMargins(
            AndroidUtils.dp(20f),
            AndroidUtils.dp(20f), AndroidUtils.dp(20f),
            AndroidUtils.dp(20f)
        )
        bottomLyt.addView(continueBtn, bLp)
        continueBtn.isAllCaps = false
        continueBtn.gravity = Gravity.CENTER
        continueBtn.setText(nexus.billing.R.string.continuee)
        continueBtn.setTextColor(Color.WHITE)
        continueBtn.background = AndroidUtils.btnSelector(
            Theme.addTrans(
                Theme.getColor(
                    "key_primaryColor"
                ), 90
            )
        )
        continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        continueBtn.setDebounceClickListener {
            val email = emailEdt.text.toString().trim()
            if (email.isNotEmpty() && isValidEmail(email))
                checkEmail(email)
            else
                emailEdt.error = getString(R.string.invalid_email)

        }
        init()
    }


    private fun init() {
        // Loads the current account and fills the field with its first email, or with an empty
        // string when the account has none. Both callbacks touch the dialog only while the
        // activity is still alive.
        bag += getAccount(NCPCore.getInstance()).getCurrentAccount()
            .subscribe({ account ->
                if (!isFinishing && !isDestroyed) {
                    progressDialog.dismiss()
                    val email = account.emails.firstOrNull()?.email ?: ""
                    emailEdt.setText(email)
                }
            }) {
                if (!isFinishing && !isDestroyed)
                    progressDialog.dismiss()
            }
    }

    private fun checkEmail(email: String) {
        // With the core disconnected this returns without a request or any message. The progress
        // dialog shown here stays up across both requests when the address is free, because
        // sendCode dismisses it.
        if (AppUtils.isCoreConnected(this)) {
            progressDialog.show()
            bag += getAccount(NCPCore.getInstance()).requestCheckAvailable(
                email,
                "EMAIL"
            ).subscribe({ exists ->
                if (!isDestroyed) {
                    // True means the address is already in use, so the flow stops with an error
                    // dialog. False goes straight on to sendCode without dismissing the dialog.
                    if (exists) {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(
                            this,
                            getString(R.string.email),
                            getString(R.string.existing_email), false
                        )
                    } else
                        sendCode(email)
                }
            }, {
                // Any failure of the availability check ends the flow with a retry message. The
                // entered text is left as it was.
                if (!isDestroyed) {
                    progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                        this,
                        getString(R.string.email),
                        getString(nexus.chatui.R.string.request_error_repeat), false
                    )
                }
            })
        }
    }

    /**
     * Requests a confirmation code for the address. On success it passes the email and the emitted
     * value to ChangeEmailActivity.getInstance. If the core dropped since checkEmail, it only
     * dismisses the dialog left open there.
     */
    private fun sendCode(email: String) {
        if (AppUtils.isCoreConnected(this)) {
            bag += getSession(NCPCore.getInstance()).requestSendCode(
                email,
                "EMAIL"
            )
                .subscribe({
                    progressDialog.dismiss()
                    ChangeEmailActivity.getInstance(this, email, it)
                }) {
                    progressDialog.dismiss()
                    ViewUtils.showDialog(
                        this, null,
                        getString(nexus.chatui.R.string.request_error_repeat), null
                    )
                }
        } else {
            progressDialog.dismiss()
        }
    }

    private fun isValidEmail(email: String): Boolean {
        val EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"

        // Pattern.matches must match the whole string, so no partial match such as a trailing
        // space can pass.
        return Pattern.matches(EMAIL_REGEX, email)
    }

    // Close this screen once the change flow reports success
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves this screen open so the address
        // can be edited again.
        if (requestCode == ChangeEmailActivity.RESULT_CODE && resultCode == Activity.RESULT_OK)
            finish()
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy keeps late account, check or send-code results from
        // touching views or dialogs of a finishing activity.
        bag.clear()
        super.onDestroy()
    }
}
