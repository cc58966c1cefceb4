/*
 * Shows a full-height bottom sheet where the user picks a billing provider and registers a profile
 * plan with it. The constructor builds every view and starts loading the provider list on a
 * background coroutine. Tapping a provider row stores it in provider and reveals either the login
 * and password fields or the phone field, plus the continue button. The continue button sends
 * phone providers through two taps, validatePhone and then registerPhone, with codeSentTo carrying
 * the number between them. Credential providers go through registerLogin, and every request runs
 * on Dispatchers.IO, switches to Dispatchers.Main to touch views, and ends in close or an error
 * dialog.
 */
package nexus.billing.ui.profile

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.view.setPadding

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.billing.R
import nexus.billing.getBillingKit
import nexus.billing.methods.common.Provider
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.billing.models.PlanObject
import nexus.billing.ui.btnSelector
import nexus.billing.ui.rows.RowProvider
import nexus.core.NCPCore

/**
 * Builds its views in init, so creating an instance already starts the provider request; show must
 * still be called to display the sheet and set the listener.
 */
class RegisterProfilePlanDialog(val activity: Activity): BaseDialog() {

    /**
     * Set by show and called by close; while it is null, close only dismisses the sheet.
     */
    private var listener: RegisterListener? = null
    /**
     * The provider picked from the list, or null while the list is on screen; the continue button,
     * the back callback and all three request methods read it.
     */
    private var provider: Provider? = null
    /**
     * Modal progress shown at the start of each request method and dismissed on the main thread
     * once that request finishes or fails.
     */
    private val progressDialog = ViewUtils.getProgressDialog(activity)

    /**
     * The sheet that actually hosts the views; show calls both super.show() and this sheet's show.
     */
    private var bottomDialog: BottomSheetDialog? = null
    /**
     * Assigned in init before any listener that reads it can fire; shown only for providers whose
     * credentialType is credentials.
     */
    private lateinit var loginLyt: LinearLayout
    private lateinit var loginEdt: EditText
    private lateinit var passwordEdt: EditText
    /**
     * Shown only for phoneNumber providers; phoneNumberEdt holds the number first and the
     * validation code after validatePhone succeeds.
     */
    private lateinit var numberLyt: LinearLayout
    private lateinit var countryCodeTv: TextView
    private lateinit var phoneNumberEdt: EditText
    /**
     * Stays hidden until a provider row is tapped.
     */
    private lateinit var continueBtn: Button
    /**
     * Overlaps the provider list inside the same frame and is hidden once the provider request
     * returns.
     */
    private var progressBar: ProgressBar? = null
    /** The number the provider has sent its validation code to; the number field then takes that code. */
    private var codeSentTo: String? = null

    companion object {
        /**
         * Returns a new dialog on each call; no instance is kept.
         */
        fun getInstance(activity: Activity): RegisterProfilePlanDialog {
            return RegisterProfilePlanDialog(activity)
        }
    }

    interface RegisterListener {
        /**
         * Receives the registered plan, or null when the user leaves through the close button or
         * presses back on the provider list.
         */
        fun registered(profilePlan: PlanObject?)
    }

    init {
        val p10 = Theme.dp(10f)
        val p15 = Theme.dp(15f)
        val font = Theme.font_2
        bottomDialog = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)
        val contentLyt = LinearLayout(activity)
        contentLyt.background = ViewUtils.getRect(Theme.getColor("key_blockView"), p15, p15, 0, 0)
        contentLyt.orientation = LinearLayout.VERTICAL
        contentLyt.setPadding(Theme.dp(20f))
        val closeBtn = ImageView(activity).apply {
            setImageResource(nexus.appui.R.drawable.ic_close)
            setColorFilter(Theme.getColor("key_rowTextBlack"))
            setPadding(Theme.dp(3f))
            background = ViewUtils.getCircle(Theme.addTrans(Color.GRAY, 80))
        }
        contentLyt.addView(closeBtn, ViewUtils.linearParams(27, 27).apply { gravity = Gravity.END })
        // Closing this way reports null to the listener.
        closeBtn.setOnClickListener { close(null) }

        val tvTitle = TextView(activity)
        contentLyt.addView(tvTitle, ViewUtils.linearMatchWrap())
        tvTitle.setTypeface(font, Typeface.BOLD)
        tvTitle.text = activity.getString(R.string.register_profile_plan)
        tvTitle.gravity = Gravity.CENTER
        tvTitle.setPadding(0, p10, 0, p15)
        tvTitle.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvTitle.textSize = 20f

        val tvDesc = TextView(activity)
        contentLyt.addView(tvDesc, ViewUtils.linearMatchWrap())
        tvDesc.typeface = font
        tvDesc.text = activity.getString(R.string.select_provider_and_register_your_profile_plan)
        tvDesc.gravity = Gravity.CENTER
        tvDesc.setPadding(0, p10, 0, p15)
        tvDesc.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvDesc.textSize = 18f

        val scroll = ScrollView(activity)
        scroll.isFillViewport = false
        contentLyt.addView(scroll, ViewUtils.linearMatchMatch())
        val vertContent = LinearLayout(activity)
        vertContent.orientation = LinearLayout.VERTICAL
        scroll.addView(vertContent, ViewUtils.frameMatchMatch())

        val tvSources = TextView(activity)
        vertContent.addView(tvSources, ViewUtils.linearMatchWrap())
        tvSources.setTypeface(font, Typeface.BOLD)
        tvSources.text = activity.getString(R.string.select_provider)
        tvSources.setPadding(0, p10, 0, Theme.dp(20f))
        tvSources.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvSources.textSize = 18f

        // Holds the provider list and the loading indicator on top of each other
        val frame = FrameLayout(activity)
        vertContent.addView(frame, ViewUtils.linearMatchWrap())
        val providersLyt = LinearLayout(activity)
        providersLyt.orientation = LinearLayout.VERTICAL
        // Hidden until loadProviders has added every row.
        providersLyt.visibility = View.GONE
        providersLyt.background = ViewUtils.getRect(Theme.addTrans(Theme.getColor("key_dividerGrey"), 50), p10)
        frame.addView(providersLyt, ViewUtils.frameMatchWrap())
        // The request starts here, before progressBar is assigned below; loadProviders touches
        // progressBar only after the request returns on the main thread, and through a null-safe
        // call.
        loadProviders(tvSources, providersLyt)

        loginLyt = LinearLayout(activity)
        loginLyt.orientation = LinearLayout.VERTICAL
        loginLyt.visibility = View.GONE
        vertContent.addView(loginLyt, ViewUtils.linearMatchWrap())
        loginLyt.setPadding(0, 0, 0, Theme.dp(20f))

        loginEdt = EditText(activity)
        loginLyt.addView(loginEdt, -1, Theme.dp(48f))
        loginEdt.setPadding(Theme.dp(10f), 0, 0, 0)
        loginEdt.setHint(R.string.user_id)
        loginEdt.setHintTextColor(Theme.getColor("key_textSecondaryColor"))
        loginEdt.setTextColor(Theme.getColor("key_rowTextBlack"))
        loginEdt.textSize = 18f
        loginEdt.background = ViewUtils.getRect(Color.TRANSPARENT, Theme.dp(10f), Theme.getColor("key_primaryColor"))
        loginEdt.filters = arrayOf(InputFilter.LengthFilter(50))
        loginEdt.setSingleLine(true)
        loginEdt.typeface = Theme.font_2
        // Digits-only input, capped at 50 characters like the other fields.
        loginEdt.inputType = InputType.TYPE_CLASS_NUMBER
        val loginDv = View(activity)
        loginLyt.addView(loginDv, LinearLayout.LayoutParams(-1, 1))
        loginDv.setBackgroundColor(Theme.getColor("key_dividerGrey"))

        passwordEdt = EditText(activity)
        loginLyt.addView(passwordEdt, ViewUtils.linearParams(-1, Theme.dp(48f), 0f).apply { topMargin = Theme.dp(20f) })
        passwordEdt.setHint(R.string.password)
        passwordEdt.background = ViewUtils.getRect(Color.TRANSPARENT, Theme.dp(10f), Theme.getColor("key_primaryColor"))
        passwordEdt.setHintTextColor(Theme.getColor("key_textSecondaryColor"))
        passwordEdt.setTextColor(Theme.getColor("key_rowTextBlack"))
        passwordEdt.textSize = 18f
        passwordEdt.filters = arrayOf(InputFilter.LengthFilter(50))
        passwordEdt.setSingleLine(true)
        passwordEdt.setPadding(Theme.dp(10f), 0, 0, 0)
        passwordEdt.typeface = Theme.font_2
        // Text input with its characters masked.
        passwordEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        numberLyt = LinearLayout(activity)
        vertContent.addView(numberLyt, -1, Theme.dp(48f))
        numberLyt.orientation = LinearLayout.HORIZONTAL
        numberLyt.visibility = View.GONE

        countryCodeTv = TextView(activity)
        numberLyt.addView(countryCodeTv, ViewUtils.linearWrapWrap())
        countryCodeTv.isFocusable = true
        countryCodeTv.isClickable = true
        countryCodeTv.setPadding(0, 0, p10, 0)
        countryCodeTv.isFocusableInTouchMode = true
        countryCodeTv.gravity = Gravity.CENTER
        countryCodeTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        countryCodeTv.textSize = 18f
        countryCodeTv.typeface = Theme.font_2

        phoneNumberEdt = EditText(activity)
        // Weight 1 with zero width lets the phone field fill whatever the country code label
        // leaves.
        numberLyt.addView(phoneNumberEdt, ViewUtils.linearParams(0, -1, 1f))
        phoneNumberEdt.setHint(R.string.phone_number)
        phoneNumberEdt.setPadding(Theme.dp(10f), 0, 0, 0)
        phoneNumberEdt.setHintTextColor(Theme.getColor("key_textSecondaryColor"))
        phoneNumberEdt.setTextColor(Theme.getColor("key_rowTextBlack"))
        phoneNumberEdt.background = ViewUtils.getRect(Color.TRANSPARENT, Theme.dp(10f), Theme.getColor("key_primaryColor"))
        phoneNumberEdt.textSize = 18f
        phoneNumberEdt.setSingleLine(true)
        phoneNumberEdt.setEms(9)
        phoneNumberEdt.typeface = Theme.font_2
        phoneNumberEdt.setSelectAllOnFocus(true)
        phoneNumberEdt.inputType = InputType.TYPE_CLASS_PHONE
        phoneNumberEdt.filters = arrayOf(InputFilter.LengthFilter(50))

        continueBtn = Button(activity)
        vertContent.addView(continueBtn, ViewUtils.linearParams(-1, Theme.dp(47f), 0f).apply {
            topMargin = Theme.dp(20f)
        })
        continueBtn.isAllCaps = false
        continueBtn.visibility = View.GONE
        continueBtn.gravity = Gravity.CENTER
        continueBtn.setText(R.string.continuee)
        continueBtn.setTextColor(Color.WHITE)
        continueBtn.background = btnSelector(Theme.addTrans(Theme.getColor("key_primaryColor"), 90))
        continueBtn.textSize = 17f
        continueBtn.setDebounceClickListener {
            // Phone providers take two taps. With codeSentTo null, the typed number is sent for
            // validation. Once it is set, the field holds the code and registerPhone gets the
            // stored number plus that code. For example, a first tap with number N sets codeSentTo
            // to N; typing code C and tapping again registers with Validate(C, N).
            if (provider?.credentialType == Provider.CredentialType.phoneNumber) {
                val phone = phoneNumberEdt.text.toString()
                codeSentTo?.let { registerPhone(it, phone) } ?: validatePhone(phone)
            } else {
                val login = loginEdt.text.toString()
                val password = passwordEdt.text.toString()
                if (login.isEmpty() || password.isEmpty()) {
                    Toast.makeText(activity, R.string.login_and_password_is_required, Toast.LENGTH_SHORT).show()
                } else {
                    registerLogin(login, password)
                }
            }
        }

        // Added to frame after providersLyt, so the spinner draws on top of the list.
        progressBar = ProgressBar(activity)
        frame.addView(progressBar, ViewUtils.frameWrapWrap().apply {
            gravity = Gravity.CENTER
            topMargin = p15
            bottomMargin = p15
        })

        // The content is as tall as the display, so the sheet fills the screen once expanded.
        bottomDialog?.setContentView(contentLyt, ViewUtils.frameNoDp(-1, ViewUtils.displaySize(activity).y, 0))
        // Back returns to the provider list, or closes the dialog when no provider is selected
        bottomDialog?.onBackPressedDispatcher?.addCallback(object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                // Clearing codeSentTo and restoring the hint puts the phone flow back at number
                // entry, so the next provider choice starts from the first step.
                if(provider != null) {
                    provider = null
                    codeSentTo = null
                    phoneNumberEdt.text = null
                    phoneNumberEdt.setHint(R.string.phone_number)
                    tvSources.text = activity.getString(R.string.select_provider)
                    numberLyt.visibility = View.GONE
                    loginLyt.visibility = View.GONE
                    continueBtn.visibility = View.GONE
                    // The provider rows stay attached, so the list reappears without a new
                    // request.
                    providersLyt.visibility = View.VISIBLE
                } else {
                    close(null)
                }
            }

        })
    }

    /**
     * Validates the login and password first and registers only when the status is valid.
     * incorrectPassword and passwordNotYetSet get fixed messages, while any other status, a null
     * result or an exception from either call gets the generic retry message.
     */
    private fun registerLogin(login: String, password: String) {
        progressDialog.show()
        provider?.id?.also { providerId ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val controller = NCPCore.getInstance().getBillingKit().controller
                    // The third argument is null because a login check carries no phone number.
                    val validateResult = controller.requestProfilePlanValidate(
                        providerId,
                        ProfilePlanValidate.Login(login, password),
                        null
                    )
                    when (validateResult?.status) {
                        ProfilePlanValidate.ValidateStatus.valid -> {
                            val registerResult = controller.requestProfilePlanRegister(
                                providerId,
                                ProfilePlanRegister.Login(login, password),
                                null
                            )
                            withContext(Dispatchers.Main) {
                                progressDialog.dismiss()
                                // A null register result counts as failure; the sheet stays open
                                // so the user can try again.
                                if (registerResult != null) close(registerResult) else {
                                    val msg =
                                        activity.getString(R.string.request_error_repeat)
                                    ViewUtils.showErrorDialog(activity, null, msg)
                                }
                            }
                        }
                        ProfilePlanValidate.ValidateStatus.incorrectPassword -> {
                            withContext(Dispatchers.Main) {
                                progressDialog.dismiss()
                                ViewUtils.showErrorDialog(
                                    activity,
                                    null,
                                    "Incorrect password or login"
                                )
                            }
                        }
                        ProfilePlanValidate.ValidateStatus.passwordNotYetSet -> {
                            withContext(Dispatchers.Main) {
                                progressDialog.dismiss()
                                ViewUtils.showErrorDialog(
                                    activity,
                                    null,
                                    "Password not yet set"
                                )
                            }
                        }
                        else -> {
                            withContext(Dispatchers.Main) {
                                progressDialog.dismiss()
                                val msg = activity.getString(R.string.request_error_repeat)
                                ViewUtils.showErrorDialog(activity, null, msg)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                        val msg = activity.getString(R.string.request_error_repeat)
                        ViewUtils.showErrorDialog(activity, null, msg)
                    }
                }
            }
        }
    }

    /** Asks the provider to send a validation code to the number; when it has, the field takes the code. */
    private fun validatePhone(phone: String) {
        progressDialog.show()
        provider?.id?.also { providerId ->
            CoroutineScope(Dispatchers.IO).launch {
                // Any exception becomes null, which the main-thread block below treats as failure.
                val result = try {
                    NCPCore.getInstance().getBillingKit().controller.requestProfilePlanValidate(providerId, null, phone)
                } catch (ex: Exception) { null }
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    // On success the number is remembered, the field is emptied for the code, and
                    // the provider's note becomes the hint.
                    if (result?.status == ProfilePlanValidate.ValidateStatus.valid) {
                        codeSentTo = phone
                        phoneNumberEdt.text = null
                        phoneNumberEdt.hint = result.note
                    } else {
                        // Shows the provider's note when it sent one, or the generic retry message
                        // otherwise.
                        ViewUtils.showErrorDialog(activity, null, result?.note ?: activity.getString(R.string.request_error_repeat))
                    }
                }
            }
        }
    }

    /** Registers the plan of the number, validated with the code the provider sent to it. */
    private fun registerPhone(phone: String, referenceId: String) {
        progressDialog.show()
        provider?.id?.also { providerId ->
            CoroutineScope(Dispatchers.IO).launch {
                // Validate gets the typed code as referenceId and the number stored in codeSentTo
                // as phone.
                val registerResult = try {
                    NCPCore.getInstance().getBillingKit().controller
                        .requestProfilePlanRegister(providerId, null, ProfilePlanRegister.Validate(referenceId, phone))
                } catch (ex: Exception) { null }
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    // Success closes the sheet and hands the plan to the listener; a null result
                    // leaves the code entry open for another try.
                    if (registerResult != null) close(registerResult) else {
                        ViewUtils.showErrorDialog(activity, null, activity.getString(R.string.request_error_repeat))
                    }
                }
            }
        }
    }

    fun show(listener: RegisterListener?) {
        // The listener is stored only now, so a close before show reports to nobody.
        super.show()
        this.listener = listener
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        // With setCancelable(false), touches outside and the default back cancel cannot dismiss
        // the sheet without calling close; back is handled by the callback registered in init.
        bottomDialog?.setCancelable(false)
        bottomDialog?.show()
        // Set after show, once the sheet has its window.
        bottomDialog?.window?.navigationBarColor = Theme.getColor("key_whiteBackground")
    }

    /**
     * Fetches providers on IO, then on the main thread adds one RowProvider per entry in the
     * returned order. If the sheet is not showing when the list arrives, the spinner is still
     * removed but no rows are added.
     */
    private fun loadProviders(tv: TextView, content: LinearLayout) {
        CoroutineScope(Dispatchers.IO).launch {
            val controller = NCPCore.getInstance().getBillingKit().controller
            val providers = controller.requestProfilePlanProviders()
            withContext(Dispatchers.Main) {
                progressBar?.visibility = View.GONE
                if(bottomDialog?.isShowing == true) {
                    providers.forEach { provider ->
                        val item = RowProvider(activity)
                        item.showProvider(provider)
                        content.addView(item, ViewUtils.linearMatchWrap().apply {
                            setMargins(0, Theme.dp(3f), 0, Theme.dp(7f)) })
                        item.setDebounceClickListener {
                            // Stores the Provider half of the pair; its id is what every request
                            // method sends.
                            this@RegisterProfilePlanDialog.provider = provider.first
                            content.visibility = View.GONE
                            // Phone providers show their country value as the prefix label beside
                            // the number field.
                            if(provider.first.credentialType == Provider.CredentialType.phoneNumber) {
                                tv.setText(R.string.enter_your_phone_number)
                                numberLyt.visibility = View.VISIBLE
                                loginLyt.visibility = View.GONE
                                countryCodeTv.text = provider.first.country
                            } else if(provider.first.credentialType == Provider.CredentialType.credentials) {
                                tv.setText(R.string.enter_your_login_and_password)
                                loginLyt.visibility = View.VISIBLE
                                numberLyt.visibility = View.GONE
                            }
                            // Shown for any tapped provider, whatever its credential type.
                            continueBtn.visibility = View.VISIBLE
                        }
                    }
                    // The list becomes visible only after every row has been added.
                    content.visibility = View.VISIBLE
                }
            }
        }
    }

    fun close(plan: PlanObject?) {
        // The listener is called before the dismissal; it gets null for close button or back, or
        // the plan after a successful registration.
        listener?.registered(plan)
        bottomDialog?.dismiss()
    }

}
