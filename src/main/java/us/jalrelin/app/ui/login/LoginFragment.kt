/*
 * Builds a login screen in code, with no layout file, and drives two sign-in routes to a shared
 * finish in auth. In the phone-code route, authWithPhone confirms the number, sendCode or
 * reSendCode reports to codeSent, and codeSent switches to the four-digit code layout and starts
 * the resend countdown. The digits arrive by typing or from a retrieved SMS in onActivityResult,
 * and the shared text watcher calls validCode, which reports to codeValidated. In the password
 * route, the continue button calls signIn, which goes straight to auth. Which route is active is
 * never stored as a flag: the visibility of loginLyt and sentCodeLyt is read by the back handler,
 * the continue button and the mode sheet. Network calls are RxJava subscriptions collected in bag,
 * which onDestroy clears.
 */
package us.jalrelin.app.ui.login

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.util.Linkify
import android.transition.TransitionInflater
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.appbar.MaterialToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectCountryDialog
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.AnimationUtil
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chatui.widgets.chat.ChatTextView
import nexus.core.NCPCore
import nexus.core.controllers.getAuth
import nexus.core.methods.EndpointError
import nexus.core.methods.Platforms
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.methods.auth.SendCode
import nexus.core.methods.auth.SignIn
import nexus.core.methods.auth.ValidCode
import nexus.core.util.FieldKey
import us.jalrelin.app.Constants
import us.jalrelin.app.MainApplication
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.CountryDetector
import us.jalrelin.app.utils.PhoneNumUtils

/**
 * Created through getInstance, which stores the add-account flag in the arguments; onCreateView
 * reads it back before building anything that depends on it.
 */
class LoginFragment : BaseFragment() {

    /**
     * True when another account is being added to an existing session. In that case onCreateView
     * skips the redirect for an already logged-in user and the phone-number hint picker, and auth
     * switches accounts and restarts the app instead of opening the main screen.
     */
    private var addAccount = false
    private lateinit var continueBtn: Button
    /**
     * Seconds the server asks to wait before a resend, truncated from a Double in codeSent (59.9
     * becomes 59). A resend tap is honoured only while this is 0, and the countdown's onFinish
     * sets it back to 0.
     */
    private var waitTime: Int = 0
    /**
     * Identifier returned by sendCode or reSendCode. validCode refuses to validate without it, and
     * reSendCode passes it back to the server.
     */
    private var codeId: String? = null
    /**
     * Keeps only one code-validation request in flight. validCode sets it before subscribing, and
     * codeValidated clears it first thing on success or failure.
     */
    private var validateSent = false
    private var code: String? = null
    private lateinit var sentCodeLyt: LinearLayout
    private lateinit var bottomLyt: LinearLayout
    private lateinit var enterNumberLyt: LinearLayout
    private lateinit var edtsLyt: LinearLayout
    private lateinit var phoneNumberEdt: EditText
    private lateinit var titleTv: TextView
    private lateinit var descTv: TextView
    private lateinit var sentCodeDesc: TextView


    private lateinit var sentNumberTv: TextView
    /**
     * Full number (country code plus the typed digits), formatted through PhoneNumUtils once the
     * user confirms it. reSendCode, validCode and the SMS wording in codeSent all reuse it.
     */
    private var phoneNumber: String? = null
    /**
     * Currently selected country. authWithPhone and signIn refuse to continue while it is null,
     * and its numberCode is prefixed to whatever is typed in phoneNumberEdt.
     */
    private var country: Country? = null
    /**
     * Kept so setCountry can detach the previous formatter before attaching one for the new
     * region; otherwise two formatters would both rewrite the field's text.
     */
    private var phoneWatcher: TextWatcher? = null
    private lateinit var loginToolbar: MaterialToolbar
    /**
     * The four one-digit code fields in left-to-right order. The order drives focus moves,
     * backspace handling and the joined code, and the digits of an SMS code are written to them by
     * index.
     */
    private val edts = ArrayList<EditText>()
    private lateinit var countryTv: TextView
    private lateinit var countryCodeTv: TextView
    private lateinit var countryDv: View
    private lateinit var loginLyt: LinearLayout
    private lateinit var flagTv: ChatTextView
    private var timer: CountDownTimer? = null
    private lateinit var resendTv: TextView
    private lateinit var deviceImg: ImageView
    private lateinit var countryLyt: LinearLayout
    private lateinit var numberLyt: LinearLayout
    private lateinit var phoneDv: View
    /**
     * Sent as the type argument of the signIn endpoint. The mode sheet sets it to USERNAME, EMAIL
     * or PHONE, and signIn builds the login from the phone field only when it is PHONE.
     */
    private var loginType = "USERNAME"
    private lateinit var loginEdt: EditText

    /**
     * When false, the code fields' watcher ignores changes, so clearing all four fields does not
     * move focus or start a validation.
     */
    private var edtFocusEnabled = true
    private lateinit var passwordEdt: EditText
    private val bag = CompositeDisposable()
    /**
     * Counts taps on the title for the server picker and is never reset, so the picker opens at
     * taps 5, 10, 15 and so on.
     */
    private var click = 0


    /**
     * Registers a back handler tied to this fragment's lifecycle that steps back one screen state
     * at a time: from code entry to number entry, from the password form to phone-code entry, and
     * otherwise pops the fragment. It reads views that are only created later in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.slide_right)
        requireActivity().onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (sentCodeLyt.visibility == View.VISIBLE) {
                    AnimationUtil.slideOutToLeft(requireContext(), sentCodeLyt)
                    sentCodeLyt.visibility = View.GONE
                    AnimationUtil.slideInFromRight(requireContext(), enterNumberLyt)
                    enterNumberLyt.visibility = View.VISIBLE
                    // Clears the digits with the watcher muted. The same call also dismisses the
                    // progress dialog and plays the shake animation.
                    clearCodeEdts(false)
                    setFocus(phoneNumberEdt)
                    bottomLyt.visibility = View.VISIBLE

                    // Cancels the countdown so it stops writing to resendTv; the next codeSent
                    // starts a fresh one.
                    stopTimer()
                } else if (loginLyt.visibility == View.VISIBLE) {
                    showNumberAuth()
                } else {
                    finish()
                }
            }
        })
    }


    @Suppress("DEPRECATION")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Resize mode lets the keyboard shrink the scroll area instead of covering the continue
        // button. onDestroy and auth set ADJUST_NOTHING back on the shared activity window.
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        addAccount = arguments?.getBoolean(ADD_ACCOUNT, false) ?: false
        val root = LinearLayout(requireContext())
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(getTheme().getColor("key_whiteBackground"))


        loginToolbar = MaterialToolbar(requireContext())
        root.addView(loginToolbar, ViewUtils.frameMatchWrap())
        loginToolbar.setBackgroundColor(getTheme().getColor("key_actionBar"))
        loginToolbar.setTitleTextColor(getTheme().getColor("key_actionBarText"))
        loginToolbar.setSubtitleTextColor(getTheme().getColor("key_actionBarText"))
        loginToolbar.setTitleTextAppearance(requireContext(), R.style.BigTitleToolbar)
        loginToolbar.setElevation(Theme.dp(5f).toFloat())
        loginToolbar.setTitle(R.string.add)


        val scrollView = ScrollView(requireContext())
        // A height of 0 with weight 1 makes the scroll view take all the space left under the
        // toolbar.
        root.addView(scrollView, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1f))
        scrollView.isVerticalScrollBarEnabled = false
        // Fill-viewport stretches profileLyt to at least the screen height, so bottomLyt's weight
        // can push the continue button to the bottom.
        scrollView.isFillViewport = true
        scrollView.fitsSystemWindows = true

        val typeface = AppUtils.getFont()
        val p10 = AndroidUtils.dp(10f)

        val profileLyt = LinearLayout(requireContext())
        // Animates children appearing and disappearing, which covers the many visibility switches
        // between modes.
        profileLyt.layoutTransition = LayoutTransition()
        scrollView.addView(
            profileLyt,
            ViewUtils.scrollMatchWrap()
        )
        profileLyt.orientation = LinearLayout.VERTICAL
        var sizeIv = AndroidUtils.dp(20f)
        profileLyt.setPadding(sizeIv, sizeIv, sizeIv, sizeIv)
        profileLyt.layoutTransition = LayoutTransition()
        // Tapping empty space in the form hides the keyboard.
        profileLyt.setOnClickListener { ViewUtils.hideKeyboard(requireActivity()) }

        enterNumberLyt = LinearLayout(requireContext())
        enterNumberLyt.setPadding(0, p10, 0, 0)
        profileLyt.addView(enterNumberLyt, ViewUtils.linearMatchWrap())
        enterNumberLyt.orientation = LinearLayout.VERTICAL

        val phoneLyt = LinearLayout(requireContext())
        enterNumberLyt.addView(phoneLyt, ViewUtils.linearMatchWrap())
        phoneLyt.orientation = LinearLayout.VERTICAL
        phoneLyt.visibility = View.VISIBLE

        titleTv = TextView(requireContext())
        phoneLyt.addView(
            titleTv,
            ViewUtils.linearMatchWrap()
        )
        titleTv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        titleTv.setText(R.string.your_number_text)
        titleTv.setTextColor(getTheme().getColor("key_rowTextBlack"))
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        titleTv.typeface = typeface
        titleTv.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))


        // Every fifth tap on the title opens the server picker
        titleTv.setOnClickListener {
            click++
            if (click % 5 == 0){
                val servers = arrayOf("DEV", "STAG", "PROD")
                val defaultServer = Constants.currentBuildConfig.name
                // indexOf returns -1 when the current configuration name is not among the three,
                // and the dialog then shows no item checked.
                val selWhich = servers.indexOf(defaultServer)
                val b: AlertDialog.Builder = AlertDialog.Builder(requireContext(), Theme.dialogTheme)
                b.setSingleChoiceItems(servers, selWhich) { _, which ->
                    run {
                        // Applies on each tap, before OK is pressed: valueOf maps the chosen name
                        // to the enum, and the core is switched to Constants.defaultConfig right
                        // away.
                        Constants.currentBuildConfig = Constants.BuildConfiguration.valueOf(servers[which])
                        NCPCore.getInstance().changeDefaultConfig(Constants.defaultConfig)
                    }
                }
                b.setTitle(R.string.select_server)
                b.setPositiveButton(R.string.ok){ d, _ ->
                    d?.dismiss()
                }
                // Not cancelable, so the dialog closes only through OK.
                b.setCancelable(false)
                b.create().show()
            }
        }

        descTv = TextView(requireContext())
        phoneLyt.addView(
            descTv,
            ViewUtils.linearMatchWrap()
        )
        descTv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        descTv.setText(R.string.login_country_desc)
        descTv.setTextColor(getTheme().getColor("key_rowTextBlack"))
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        descTv.typeface = typeface
        descTv.setPadding(0, 0, 0, AndroidUtils.dp(20f))


        // Opens the country list with a LoginCountryListener built around this fragment.
        val listener = View.OnClickListener {
            SelectCountryDialog.getInstance(requireActivity()).showCountries(LoginCountryListener(this))
        }

        val topDv = View(requireContext())
        phoneLyt.addView(topDv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        topDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))

        // Row that opens the country picker; it is hidden in the username and email modes together
        // with its divider.
        countryLyt = LinearLayout(requireContext())
        phoneLyt.addView(
            countryLyt,
            LinearLayout.LayoutParams.MATCH_PARENT,
            AndroidUtils.dp(48f)
        )
        countryLyt.orientation = LinearLayout.HORIZONTAL
        countryLyt.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        countryLyt.isClickable = true
        countryLyt.isFocusable = true
        countryLyt.gravity = Gravity.CENTER
        countryLyt.setOnClickListener(listener)

        flagTv = ChatTextView(requireContext())
        countryLyt.addView(
            flagTv,
            ViewUtils.linearWrapWrap()
        )
        flagTv.setPadding(0, 0, p10, 0)
        flagTv.setEmojiSize(AndroidUtils.dp(30f))
        // Default flag text, shown until setCountry replaces it with the chosen country's flag.
        flagTv.text = "\ud83c\uddf9\ud83c\uddef"

        countryTv = TextView(requireContext())
        countryLyt.addView(
            countryTv,
            ViewUtils.linearParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        )
        countryTv.isClickable = false
        countryTv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        countryTv.setText(R.string.select_country)
        countryTv.setTextColor(getTheme().getColor("key_rowTextBlack"))
        countryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        countryTv.typeface = typeface


        countryDv = View(requireContext())
        phoneLyt.addView(countryDv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        countryDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))

        numberLyt = LinearLayout(requireContext())
        phoneLyt.addView(numberLyt, LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(48f))
        numberLyt.orientation = LinearLayout.HORIZONTAL

        countryCodeTv = TextView(requireContext())
        numberLyt.addView(
            countryCodeTv,
            ViewUtils.linearWrapWrap()
        )
        countryCodeTv.isFocusable = true
        countryCodeTv.isClickable = true
        countryCodeTv.setPadding(0, 0, p10, 0)
        countryCodeTv.isFocusableInTouchMode = true
        countryCodeTv.gravity = Gravity.CENTER
        countryCodeTv.setTextColor(getTheme().getColor("key_rowTextBlack"))
        countryCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        countryCodeTv.typeface = typeface

        phoneNumberEdt = EditText(requireContext())
        numberLyt.addView(
            phoneNumberEdt,
            ViewUtils.linearParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        )
        phoneNumberEdt.setHint(R.string.phone_number_hint)
        phoneNumberEdt.setHintTextColor(getTheme().getColor("key_textSecondaryColor"))
        phoneNumberEdt.setTextColor(getTheme().getColor("key_rowTextBlack"))
        phoneNumberEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        phoneNumberEdt.setSingleLine()
        phoneNumberEdt.setEms(9)
        phoneNumberEdt.typeface = typeface
        // Selecting everything on focus lets a new number replace the old one in one go.
        phoneNumberEdt.setSelectAllOnFocus(true)
        phoneNumberEdt.inputType = InputType.TYPE_CLASS_PHONE
        phoneNumberEdt.setBackgroundColor(Color.TRANSPARENT)
        // Caps input at 50 characters, which includes any separators the formatting watcher
        // inserts.
        phoneNumberEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))

        phoneDv = View(requireContext())
        phoneLyt.addView(phoneDv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        phoneDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))

        // Hidden by default. Its visibility is the mode switch: when it is visible, continue calls
        // signIn, back returns to phone-code entry, and the mode sheet offers the way back to
        // phone login.
        loginLyt = LinearLayout(requireContext())
        loginLyt.visibility = View.GONE
        loginLyt.orientation = LinearLayout.VERTICAL
        enterNumberLyt.addView(
            loginLyt,
            ViewUtils.linearMatchWrap()
        )
        loginLyt.setPadding(0, 0, 0, AndroidUtils.dp(20f))

        loginEdt = EditText(requireContext())
        loginLyt.addView(loginEdt, LinearLayout.LayoutParams.MATCH_PARENT,
            AndroidUtils.dp(48f))

        loginEdt.setHint(R.string.account_edt_text)
        loginEdt.setHintTextColor(getTheme().getColor("key_textSecondaryColor"))
        loginEdt.setTextColor(getTheme().getColor("key_rowTextBlack"))
        loginEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        loginEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        loginEdt.setSingleLine()
        loginEdt.typeface = typeface
        loginEdt.inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        loginEdt.setBackgroundColor(Color.TRANSPARENT)

        val loginDv = View(requireContext())
        loginLyt.addView(loginDv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        loginDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))

        passwordEdt = EditText(requireContext())
        loginLyt.addView(passwordEdt, LinearLayout.LayoutParams.MATCH_PARENT,
            AndroidUtils.dp(48f))

        passwordEdt.setHint(R.string.password_text)
        passwordEdt.setHintTextColor(getTheme().getColor("key_textSecondaryColor"))
        passwordEdt.setTextColor(getTheme().getColor("key_rowTextBlack"))
        passwordEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        passwordEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        passwordEdt.setSingleLine()
        passwordEdt.typeface = typeface
        // The password variation masks the typed characters.
        passwordEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordEdt.setBackgroundColor(Color.TRANSPARENT)

        val passDv = View(requireContext())
        loginLyt.addView(passDv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        passDv.setBackgroundColor(getTheme().getColor("key_dividerGrey"))

        // The borderless coloured style comes from the wrapped theme context, with 0 as the
        // default style attribute.
        val changeModeBtn = Button(
            ContextThemeWrapper(requireContext(), androidx.appcompat.R.style.Widget_AppCompat_Button_Borderless_Colored),
            null,
            0
        )
        val btLp = ViewUtils.linearMatchWrap()
        btLp.gravity = Gravity.CENTER_HORIZONTAL
        btLp.topMargin = p10
        enterNumberLyt.addView(changeModeBtn, btLp)
        changeModeBtn.isAllCaps = false
        changeModeBtn.gravity = Gravity.CENTER
        changeModeBtn.text = getString(R.string.change_login_mode)
        changeModeBtn.setTextColor(getTheme().getColor("key_primaryColor"))
        changeModeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        changeModeBtn.setOnClickListener {
            ViewUtils.hideKeyboard(requireActivity())
            // For the Tamos application, username and email options come first. The last entry is
            // always the phone option, whose label depends on whether the password form is
            // showing.
            val loginTypes = ArrayList<SelectMenuItem>()
            if (Constants.currentApplication == Constants.Application.Tamos){
                val loginItem = SelectMenuItem(getString(R.string.login_username))
                loginTypes.add(loginItem)
                val emailItem = SelectMenuItem(getString(R.string.login_email))
                loginTypes.add(emailItem)
            }

            if (loginLyt.visibility == View.VISIBLE) {
                val cInfoItem = SelectMenuItem(getString(R.string.login_with_phone))
                loginTypes.add(cInfoItem)
            } else {
                val phoneItem = SelectMenuItem(getString(R.string.login_phone))
                loginTypes.add(phoneItem)
            }
            val selectMenuSheet = SelectMenuSheet(requireContext(), getString(R.string.change_login_mode), loginTypes, false)
            selectMenuSheet.showDialog {
                // Indices follow the order items were added above: 0 username, 1 email, 2 the
                // phone entry; a lone phone entry is taken as 2.
                when (if (loginTypes.size == 1) 2 else it) {
                    // Username mode hides the country and number rows, shows an empty plain-text
                    // login field above the password field, and records USERNAME for signIn.
                    0 -> {
                        titleTv.setText(R.string.log_in)
                        descTv.setText(R.string.login_username_text)

                        loginEdt.setHint(R.string.your_login)
                        loginEdt.inputType = InputType.TYPE_CLASS_TEXT
                        countryLyt.visibility = View.GONE
                        countryDv.visibility = View.GONE
                        numberLyt.visibility = View.GONE
                        phoneDv.visibility = View.GONE

                        loginLyt.visibility = View.VISIBLE
                        loginEdt.visibility = View.VISIBLE
                        loginDv.visibility = View.VISIBLE
                        loginEdt.text.clear()
                        loginType = "USERNAME"
                    }
                    // Email mode matches username mode except for the hint, the email keyboard
                    // variation and the EMAIL type.
                    1 -> {
                        titleTv.setText(R.string.log_in)
                        descTv.setText(R.string.login_email_text)
                        loginEdt.setHint(R.string.your_email)
                        loginEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        countryLyt.visibility = View.GONE
                        countryDv.visibility = View.GONE
                        phoneDv.visibility = View.GONE
                        numberLyt.visibility = View.GONE
                        loginLyt.visibility = View.VISIBLE
                        loginEdt.visibility = View.VISIBLE
                        loginDv.visibility = View.VISIBLE
                        loginEdt.text.clear()
                        loginType = "EMAIL"
                    }
                    // When the password form is showing, this option returns to phone-code login.
                    // Otherwise it opens password login, keeping the country and number rows as
                    // the identifier and hiding the login field.
                    2 -> {
                        if (loginLyt.visibility == View.VISIBLE) {
                            showNumberAuth()
                        } else {
                            titleTv.setText(R.string.log_in)
                            descTv.setText(R.string.login_phone_text)
                            countryLyt.visibility = View.VISIBLE
                            countryDv.visibility = View.VISIBLE
                            phoneDv.visibility = View.VISIBLE
                            numberLyt.visibility = View.VISIBLE
                            loginEdt.visibility = View.GONE
                            loginDv.visibility = View.GONE
                            loginLyt.visibility = View.VISIBLE
                            // With PHONE, signIn builds the login from the country code plus the
                            // number field instead of loginEdt.
                            loginType = "PHONE"

                        }

                    }
                }
            }
        }

        // Code-entry layout, hidden until the first successful codeSent.
        sentCodeLyt = LinearLayout(requireContext())
        sentCodeLyt.setPadding(p10, 0, p10, 0)
        profileLyt.addView(sentCodeLyt, ViewUtils.linearMatchWrap())
        sentCodeLyt.orientation = LinearLayout.VERTICAL
        sentCodeLyt.visibility = View.GONE


        deviceImg = ImageView(requireContext())
        deviceImg.adjustViewBounds = true
        // Fixed 70dp height with adjusted bounds, so the platform icon keeps its aspect ratio.
        val dvLp = ViewUtils.linearParams(LinearLayout.LayoutParams.WRAP_CONTENT, AndroidUtils.dp(70f), 0f)
        dvLp.gravity = Gravity.CENTER
        sentCodeLyt.addView(deviceImg, dvLp)


        sentNumberTv = TextView(requireContext())
        sentCodeLyt.addView(
            sentNumberTv,
            ViewUtils.linearMatchWrap()
        )
        sentNumberTv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        sentNumberTv.setTextColor(getTheme().getColor("key_rowTextBlack"))
        sentNumberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        sentNumberTv.setTypeface(typeface)
        sentNumberTv.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))


        sentCodeDesc = TextView(requireContext())
        sentCodeLyt.addView(
            sentCodeDesc,
            ViewUtils.linearMatchWrap()
        )
        sentCodeDesc.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        sentCodeDesc.setText(R.string.we_sent_sms)
        sentCodeDesc.setTextColor(getTheme().getColor("key_rowTextBlack"))
        sentCodeDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        sentCodeDesc.setTypeface(typeface)
        sentCodeDesc.setPadding(0, 0, 0, AndroidUtils.dp(15f))


        edtsLyt = LinearLayout(requireContext())
        val edtsLp = ViewUtils.linearWrapWrap()
        edtsLp.gravity = Gravity.CENTER_HORIZONTAL
        sentCodeLyt.addView(edtsLyt, edtsLp)
        edtsLyt.orientation = LinearLayout.HORIZONTAL
        edtsLyt.setPadding(0, p10, 0, AndroidUtils.dp(20f))
        edtsLyt.gravity = Gravity.CENTER
        // Builds the four code fields. Each has its own watcher and key listener instance, and all
        // of them work on the shared edts list.
        for (i in 1..4) {
            val edtLp = ViewUtils.linearParams(50, 67)
            edtLp.setMargins(AndroidUtils.dp(5f), 0, AndroidUtils.dp(5f), 0)
            val edt = EditText(requireContext())
            edts.add(edt)
            edtsLyt.addView(edt, edtLp)
            edt.maxLines = 1
            // One character per field, so each typed digit fills one box and the watcher then
            // moves focus to the next empty one.
            edt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
            edt.background = AndroidUtils.edtSelector()
            edt.gravity = Gravity.CENTER
            edt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
            edt.inputType = InputType.TYPE_CLASS_NUMBER
            edt.setTextColor(getTheme().getColor("key_rowTextBlack"))
            edt.setTypeface(typeface)
            edt.addTextChangedListener(textWatcher())
            edt.setOnKeyListener(keyListener())
        }

        resendTv = TextView(requireContext())
        val rLp = ViewUtils.linearWrapWrap()
        rLp.gravity = Gravity.CENTER_HORIZONTAL
        sentCodeLyt.addView(resendTv, rLp)
        resendTv.setBackgroundResource(ViewUtils.selectableResId(requireContext()))
        resendTv.setText(R.string.dont_received)
        resendTv.isClickable = true
        resendTv.setTextColor(getTheme().getColor("key_primaryColor"))
        resendTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        resendTv.setTypeface(typeface)
        resendTv.gravity = Gravity.CENTER
        sizeIv = AndroidUtils.dp(5f)
        resendTv.setPadding(sizeIv, sizeIv, sizeIv, sizeIv)
        resendTv.setOnClickListener {
            // Resend works only after the countdown has ended and a code was issued. phoneNumber
            // was stored by authWithPhone before that code was requested.
            if (waitTime == 0 && codeId != null) {
                reSendCode(phoneNumber!!)
            }
        }

        changeModeBtn.visibility = View.VISIBLE

        // Preselects the country from the device. An empty ISO leaves the placeholder text and
        // country null until the user picks one.
        val iso = CountryDetector.getInstance(requireContext()).getCurrentCountryIso()
        if (!TextUtils.isEmpty(iso)) {
            country = Country.getCountryByCode(requireContext(), iso)
            setCountry(country)
        }

        // Add-account mode gets a back arrow that simply pops this fragment.
        if (addAccount) {
            loginToolbar.title = getString(R.string.add_account)
            loginToolbar.setNavigationIcon(nexus.chatui.R.drawable.ic_arrow_back)
            loginToolbar.navigationIcon?.setColorFilter(getTheme().getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)

            loginToolbar.setNavigationOnClickListener {
                finish()
            }

        } else {
            // Sends a user who is already signed in straight to MainActivity and pops this
            // fragment; the rest of the view is still built and returned.
            if (NCPCore.getInstance().currentAccount != null) {
                startActivity(Intent(requireContext(), MainActivity::class.java))
                finish()
            }
            loginToolbar.title = getString(R.string.auth)
            // Launches the phone-number hint picker, whose result comes back in onActivityResult
            // as READ_NUMBER_REQUEST.
            readPhoneNumber()
            (requireActivity() as MainActivity).readCodeListener(READ_SMS_REQUEST)

        }

        bottomLyt = LinearLayout(requireContext())
        bottomLyt.orientation = LinearLayout.VERTICAL
        // Weight 1 with bottom gravity lets this block fill the remaining height and keep the
        // button at the bottom edge.
        profileLyt.addView(bottomLyt, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1f))
        bottomLyt.gravity = Gravity.BOTTOM
        bottomLyt.setPadding(0, AndroidUtils.dp(20f), 0, AndroidUtils.dp(20f))


        continueBtn = Button(requireContext())
        bottomLyt.addView(continueBtn, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(47f), 0f))
        continueBtn.isAllCaps = false
        continueBtn.gravity = Gravity.CENTER
        continueBtn.text = getString(R.string.continue_text)
        continueBtn.setTextColor(Color.WHITE)
        continueBtn.setBackground(AndroidUtils.btnSelector(Theme.addTrans(Theme.getColor("key_primaryColor"), 90)))
        continueBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // Debounced tap. The visibility of loginLyt decides between password sign-in and sending a
        // phone code.
        continueBtn.setDebounceClickListener {
            if (loginLyt.visibility == View.VISIBLE) {
                signIn()
            } else {
                authWithPhone()
            }
        }

        val termsTv = TextView(requireContext())

        bottomLyt.addView(termsTv, ViewUtils.linearMatchWrap())
        termsTv.gravity = Gravity.CENTER
        // Uses the one-argument fromHtml, which is deprecated; the suppression on onCreateView
        // covers it.
        termsTv.text = Html.fromHtml(getString(R.string.login_terms))
        termsTv.isClickable = true
        termsTv.setLinksClickable(true)
        termsTv.autoLinkMask = Linkify.WEB_URLS
        termsTv.setTextColor(getTheme().getColor("key_rowTextBlack"))
        termsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        termsTv.typeface = typeface
        termsTv.setPadding(p10, p10, p10, 0)
        // A tap anywhere on the terms text opens the privacy URL. The catch covers a missing
        // browser, for which startActivity throws.
        termsTv.setOnClickListener {
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(Constants.privacyUrl)
                startActivity(i)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        AppPermissionUtils.checkNotifyPermission(requireActivity(), READ_NUMBER_REQUEST)

        return root
    }

    /**
     * Restores phone-code entry: shows the number rows, hides the password form and clears both of
     * its fields. loginType is left as it was, since only signIn reads it and the mode sheet sets
     * it again before the form reopens.
     */
    private fun showNumberAuth() {
        titleTv.setText(R.string.your_number_text)
        descTv.setText(R.string.login_country_desc)
        countryLyt.visibility = View.VISIBLE
        countryDv.visibility = View.VISIBLE
        phoneDv.visibility = View.VISIBLE
        numberLyt.visibility = View.VISIBLE

        loginLyt.visibility = View.GONE
        loginEdt.text.clear()
        passwordEdt.text.clear()
    }

    /**
     * After any change it moves focus to the first empty field. When no field is empty it joins
     * the digits and validates: with 1, 2 and 3 filled, typing 4 gives validCode("1234"), while
     * clearing the second box sends focus back to it.
     */
    private fun textWatcher(): TextWatcher {
        return object : TextWatcher {

            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Lets clearCodeEdts empty every field without refocusing or validating.
                if (!edtFocusEnabled) return
                if (editable.isEmpty()) {
                    var emptyEdt: EditText? = null
                    for (edt in edts) {
                        if (edt.text.length == 0) {
                            emptyEdt = edt
                            break
                        }
                    }
                    emptyEdt?.requestFocus()
                } else {
                    var emptyEdt: EditText? = null
                    for (edt in edts) {
                        if (edt.text.length == 0) {
                            emptyEdt = edt
                            break
                        }
                    }
                    if (emptyEdt != null) {
                        emptyEdt.requestFocus()
                    } else {
                        // Fires whenever all four fields are filled; validateSent stops a second
                        // request while one is pending.
                        validCode(edts.joinToString("") { it.text.toString() })
                    }
                }
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }
        }
    }

    /**
     * On a backspace press: in an empty field it clears the previous field and focuses it, and in
     * a filled field it clears that field. With 1, 2 and an empty third box focused, backspace
     * clears the second box and focuses it. Returning false leaves the field's own key handling in
     * place.
     */
    private fun keyListener(): View.OnKeyListener {
        return View.OnKeyListener { edt, key, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (key == KeyEvent.KEYCODE_DEL) {
                    if ((edt as EditText).text.length == 0) {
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
     * Resets code entry after a failure: dismisses the progress dialog, clears every digit and
     * shakes the row. With withFocus true, the watcher moves focus to the first field as the boxes
     * empty; the flag is set back to true afterwards in any case.
     */
    private fun clearCodeEdts(withFocus: Boolean) {
        getProgressDialog().dismiss()
        edtFocusEnabled = withFocus
        for (edt in edts) {
            edt.text.clear()
        }
        edtFocusEnabled = true
        // Shake the code fields
        val oa: ObjectAnimator =
            ObjectAnimator.ofFloat(
                edtsLyt, "translationX", 0F, 25F, -25F, 25F, -25F, 15F, -15F, 6F, -6F, 0F
            )
        // The translationX keyframes swing left and right with shrinking amplitude over 500 ms and
        // end at 0, so the row comes to rest where it started.
        oa.setDuration(500).start()
    }

    private fun authWithPhone() {
        // Needs at least 9 characters after trimming, counted as displayed, so separators added by
        // the formatting watcher count too, and a selected country.
        if (phoneNumberEdt.text.toString().trim().length < 9 || country == null) {
            ViewUtils.showErrorDialog(
                requireActivity(),
                resources.getString(R.string.number_test),
                resources.getString(R.string.select_country_and_phone),
                false
            )
            return
        }

        val numberCode = country?.numberCode ?: ""

        val phoneNumber = numberCode + phoneNumberEdt.text

        // Formatted only for the confirmation dialog; the number that is actually sent is rebuilt
        // when OK is pressed.
        val formattedNumber = PhoneNumUtils.getNumberToDisplay(phoneNumber, country!!.code)

        ViewUtils.getAlertDialog(
            requireContext(),
            resources.getString(R.string.number_test),
            resources.getString(R.string.your_number) + " " + formattedNumber
        )
            .setNegativeButton(
                R.string.edit
            ) { dialogInterface, _ -> dialogInterface.cancel() }
            .setPositiveButton(
                R.string.ok
            ) { _, _ ->
                val numberCode = country?.numberCode ?: ""
                // Rebuilt from the field's current text and stored in the fragment, so resend and
                // validation use exactly the number the code was sent to.
                val phoneNumber = numberCode + phoneNumberEdt.text
                this@LoginFragment.phoneNumber = PhoneNumUtils.formatPhoneNumber(
                    phoneNumber, true, country!!.code
                )

                // When offline, nothing happens and no message is shown.
                if (ViewUtils.isOnline(requireActivity())) {
                    getProgressDialog().show()
                    sendCode(this@LoginFragment.phoneNumber)
                }
            }.create().show()
    }

    private fun signIn() {
        // Needs a login or a phone number, a password and a selected country. The country check
        // applies in username and email modes too, so a null country blocks those as well.
        if((loginEdt.text.isNotEmpty() || phoneNumberEdt.text.isNotEmpty()) &&
            passwordEdt.text.isNotEmpty() && country != null){
            if (ViewUtils.isOnline(requireActivity())){
                getProgressDialog().show()
                var login = loginEdt.text.toString().trim()
                val password = passwordEdt.text.toString().trim()

                if (loginType == "PHONE"){
                    // In PHONE mode the login is the country code plus the typed digits, formatted
                    // the same way as in the code flow.
                    val phoneNumber = country!!.numberCode + phoneNumberEdt.text
                    login = PhoneNumUtils.formatPhoneNumber(phoneNumber, true, country!!.code)
                }
                ViewUtils.hideKeyboard(requireActivity())
                bag.add(
                    getAuth(NCPCore.getInstance()).signIn(loginType, login, password)
                        .subscribe({ response ->
                            auth(response.accountID, response.token, response.views)
                        },
                            { error ->
                                getProgressDialog().dismiss()
                                var er = nexus.chatui.R.string.request_error_repeat
                                // Only the wrong-login-or-password endpoint error gets its own
                                // message; every other failure shows the generic retry text.
                                if (error is EndpointError && error.id == SignIn.Error.wrongLoginOrPassword) {
                                    er = R.string.wrong_log_pass
                                }
                                ViewUtils.showErrorDialog(
                                    requireActivity(),
                                    getString(R.string.error),
                                    getString(er),
                                    false
                                )
                            })
                )

            }
        }else{
            ViewUtils.showErrorDialog(
                requireActivity(),
                resources.getString(R.string.login),
                resources.getString(R.string.error_empty_fields),
                false
            )
        }
    }

    /**
     * On success, passes the code details to codeSent. Endpoint errors are also routed through
     * codeSent so it can choose the message, and any other error shows a generic dialog.
     */
    private fun sendCode(phoneNumber: String?) {
        getProgressDialog().show()
        bag.add(
            getAuth(NCPCore.getInstance()).sendCode(phoneNumber, null)
                .subscribe({ response ->
                    getProgressDialog().dismiss()
                    codeSent(response.codeId, response.waitTime, response.deviceName, response.platform, null)
                },
                    { error ->
                        error.printStackTrace()
                        getProgressDialog().dismiss()
                        if (error is EndpointError) {
                            codeSent(null, null, null,null, error)
                        } else {
                            ViewUtils.showErrorDialog(requireActivity(), "", getString(nexus.chatui.R.string.request_error_repeat), false)
                        }
                    })
        )
    }

    /**
     * Same reporting as sendCode, but it reuses the stored codeId and does nothing when offline.
     */
    private fun reSendCode(phoneNumber: String) {
        if (ViewUtils.isOnline(requireActivity())) {
            getProgressDialog().show()
            bag.add(
                getAuth(NCPCore.getInstance()).reSendCode(phoneNumber, codeId!!, true)
                    .subscribe({ response ->
                        getProgressDialog().dismiss()
                        codeSent(response.codeId, response.waitTime, response.deviceName, response.platform, null)
                    },
                        { error ->
                            getProgressDialog().dismiss()
                            if (error is EndpointError) {
                                codeSent(null, null, null,null, error)
                            } else {
                                ViewUtils.showErrorDialog(requireActivity(), "", getString(nexus.chatui.R.string.request_error_repeat), false)
                            }
                        })
            )
        }
    }

    /**
     * When offline, nothing happens. A missing code or codeId shows the verification dialog;
     * otherwise a single request is sent and its outcome goes to codeValidated.
     */
    private fun validCode(code: String) {
        if (ViewUtils.isOnline(requireActivity())) {
            if (code.isNotEmpty() && !TextUtils.isEmpty(codeId)) {
                if (!validateSent) {
                    validateSent = true
                    getProgressDialog().show()
                    bag.add(
                        getAuth(NCPCore.getInstance()).validCode(phoneNumber, null, codeId!!, code)
                            .subscribe({ response ->
                                codeValidated(response)
                            },
                                { error ->
                                    Log.e(TAG, "onError: ")
                                    // The error object itself is passed on; codeValidated treats
                                    // anything that is not a ValidCode.Response as a failure.
                                    codeValidated(error)
                                })
                    )
                }
            } else {
                ViewUtils.showErrorDialog(
                    requireActivity(),
                    resources.getString(R.string.verification_code),
                    resources.getString(R.string.enter_verification_code),
                    false
                )
            }
        }
    }

    /**
     * Clears the in-flight guard first so another attempt can be made. A ValidCode.Response signs
     * in through auth; a null or any other value clears the fields, shakes them and refocuses the
     * first box.
     */
    private fun codeValidated(response: Any?) {
        validateSent = false
        if (response == null) {
            clearCodeEdts(true)
        } else {
            try {
                if (response is ValidCode.Response) {
                    auth(response.accountID, response.token, response.views)
                } else {
                    clearCodeEdts(true)
                }
            } catch (e: UnsatisfiedLinkError) {
                e.printStackTrace()
            } catch (e: NoClassDefFoundError) {
                e.printStackTrace()
            } catch (e: Exception) {
                Log.e(TAG, "receivedNotification: ", e)
            }
        }
    }

    /**
     * Handles both send and resend results. On success it stores codeId and the wait time, shows
     * where the code went, switches to code entry the first time, and starts the countdown and the
     * activity's SMS retriever. On failure it only shows an error message.
     */
    private fun codeSent(
        codeId: String?,
        time: Double?,
        deviceName: String?,
        platform: String?,
        error: EndpointError?
    ) {
        try {
            if (error == null) {
                this.codeId = codeId

                waitTime = time?.toInt() ?: 0
                // The device wording and icon are used only when both platform and deviceName are
                // present; otherwise the SMS wording shows the confirmed number.
                if (platform != null && deviceName != null){
                    when (platform) {
                        // Unknown platforms share the Android icon, and a value outside the listed
                        // platforms clears the image.
                        Platforms.ANDROID.value, Platforms.UNKNOWN.value -> deviceImg.setImageResource(R.drawable.ic_android)
                        Platforms.IOS.value -> deviceImg.setImageResource(R.drawable.ic_iphone)
                        Platforms.LINUX.value, Platforms.MACOS.value, Platforms.WINDOWS.value ->
                            deviceImg.setImageResource(R.drawable.ic_desktop)
                        else -> deviceImg.setImageDrawable(null)
                    }
                    sentCodeDesc.setText(R.string.check_device)
                    sentNumberTv.text = deviceName
                    deviceImg.visibility = View.VISIBLE
                }else {
                    deviceImg.visibility = View.GONE
                    sentNumberTv.text = PhoneNumUtils.getNumberToDisplay(phoneNumber, country?.code)
                    sentCodeDesc.setText(R.string.we_sent_sms)
                }

                // The slide transition runs only on the first send; a resend finds the layout
                // already visible and just refreshes the text and the timer.
                if (sentCodeLyt.visibility == View.GONE) {
                    bottomLyt.visibility = View.GONE
                    AnimationUtil.slideOutToLeft(requireContext(), enterNumberLyt)
                    enterNumberLyt.visibility = View.GONE
                    AnimationUtil.slideInFromRight(requireContext(), sentCodeLyt)
                    sentCodeLyt.visibility = View.VISIBLE
                    // Focus on the first box is deferred by 50 ms instead of being requested
                    // inline.
                    Handler().postDelayed({
                        setFocus(edts.first())
                    }, 50)
                }
                startTimer()
                (requireActivity() as MainActivity).startSmsRetriever()
            } else {
                var er = nexus.chatui.R.string.request_error_repeat
                // An operator error maps to the unsupported-phone message; other endpoint errors
                // show the generic retry text.
                if (error.id == SendCode.Error.operatorError){
                    er = R.string.phone_not_support
                }
                ViewUtils.showErrorDialog(requireActivity(), "", getString(er), false)
            }
        } catch (ignore: Exception) {
            Log.e(TAG, "receivedNotification: ", ignore)
        }
    }

    @Suppress("DEPRECATION")
    private fun setFocus(edt: EditText) {
        edt.requestFocus()
        val imm: InputMethodManager =
            edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edt, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Does nothing when waitTime is 0. Otherwise it replaces any running timer, greys out resend
     * and counts down one tick per second: with waitTime 30 the timer runs 30,000 ms, and a tick
     * at 29,400 ms shows 29 because the division truncates.
     */
    private fun startTimer() {
        if(waitTime > 0){
            stopTimer()
            resendTv.isEnabled = false
            resendTv.setTextColor(getTheme().getColor("key_greyColor"))
            timer = object :
                CountDownTimer((waitTime * 1000).toLong(), 1000) {
                override fun onTick(milliSec: Long) {
                    requireActivity().runOnUiThread {
                        resendTv.text = String.format(
                            Locale.getDefault(),
                            "%d %s",
                            (milliSec / 1000).toInt(),
                            getString(R.string.sec_before_resend)
                        )
                    }
                }

                override fun onFinish() {
                    requireActivity().runOnUiThread {
                        resendTv.setTextColor(getTheme().getColor("key_primaryColor"))
                        resendTv.isEnabled = true
                        resendTv.setText(R.string.dont_received)
                        // Resetting to 0 is what lets the resend tap work again.
                        waitTime = 0
                    }
                }
            }
            timer?.start()
        }
    }

    private fun stopTimer() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    /**
     * Assigns the country even when it is null, which makes the number and password routes refuse
     * to continue. The texts and the formatter change only when the country has a code.
     */
    fun setCountry(country: Country?) {
        try {
            this.country = country
            if (country?.code != null) {
                countryCodeTv.text = country.numberCode
                countryTv.text = country.name
                flagTv.text = country.flag
                // Swaps the formatting watcher so only one formatter, for the new region, rewrites
                // the number field.
                phoneWatcher?.let { phoneNumberEdt.removeTextChangedListener(it) }
                phoneWatcher = PhoneNumberFormattingTextWatcher(country.code)
                phoneNumberEdt.addTextChangedListener(phoneWatcher)
            }
        } catch (e: Exception) {
            Log.e(TAG, "setCountry: ", e)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The hint picker result; addNumber handles a missing or empty credential itself.
            READ_NUMBER_REQUEST -> {
                addNumber(data)
            }
            READ_SMS_REQUEST -> {
                if (data != null) {
                    try {
                        val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                        // Takes the first run of digits, which may start with a minus sign, and
                        // writes it only while the code layout is visible. For the message "code
                        // 5678" the boxes get 5, 6, 7 and 8, and the fourth write makes the
                        // watcher call validCode("5678"). Digits beyond the fourth are dropped,
                        // and a shorter run leaves boxes empty.
                        val p: Pattern = Pattern.compile("-?\\d+")
                        val m: Matcher = p.matcher(message)
                        if (m.find()) {
                            if (sentCodeLyt.visibility == View.VISIBLE){
                                val code = m.group()
                                for (i in code.indices) {
                                    val c = code[i]
                                    if (i < edts.size) {
                                        edts[i].setText(c.toString())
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
    }

    /**
     * Asks Play services for a phone-number hint; any failure to start the picker is logged and
     * ignored.
     */
    private fun readPhoneNumber() {
        try {
            val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()
            val intent = Credentials.getClient(requireActivity()).getHintPickerIntent(hintRequest)
            startIntentSenderForResult(
                intent.intentSender,
                READ_NUMBER_REQUEST, null, 0, 0, 0, null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the number field from the chosen credential, whose id holds the number. If the
     * national number begins with the current country's numberCode text, that first occurrence is
     * removed before the country is switched to the one derived from the full number.
     */
    private fun addNumber(data: Intent?) {
        val cred = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
        val number = cred?.id
        if (!TextUtils.isEmpty(number)) {
            var clearNumber = PhoneNumUtils.getNationalNumber(number)!!
            if (clearNumber.startsWith(country?.numberCode ?: ""))
                clearNumber = clearNumber.replaceFirst(country?.numberCode ?: "", "")
            phoneNumberEdt.setText(clearNumber)
            setCountry(PhoneNumUtils.getCountry(number))
        }
    }

    /**
     * Completes either route: registers the account in the core and stores its country code,
     * falling back to TJ when no country is set. Errors and Exceptions are both caught and only
     * printed, which leaves the progress dialog as it was.
     */
    private fun auth(accountId: String, token: String, views: List<EndpointViewPermission>) {
        try {
            ViewUtils.hideKeyboard(requireActivity())
            val account = NCPCore.getInstance().login(
                MainApplication.instance,
                accountId,
                token,
                views
            )
            account?.setStringPref(
                FieldKey.countryCode, (country?.code ?: "TJ").uppercase(Locale.getDefault())
            )

            // Adding an account switches to the new one and restarts the app. Otherwise the main
            // screen is shown, or MainActivity is relaunched when login returned no account.
            if (addAccount && account != null){
                NCPCore.getInstance().switchAccount(requireContext(), account, true)
                getProgressDialog().dismiss()
                AppUtils.restartApp(requireContext())
            }else {
                requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                getProgressDialog().dismiss()
                if (account != null) {
                    (requireActivity() as MainActivity).showMainScreen(account, null)
                } else {
                    val intent = Intent(requireActivity(), MainActivity::class.java)
                    startActivity(intent)
                    requireActivity().finish()
                }
            }
        } catch (err: java.lang.Error) {
            err.printStackTrace()
        }catch (err: Exception){
            err.printStackTrace()
        }
    }

    /**
     * Restores the activity's soft-input mode, stops the countdown and disposes pending requests,
     * so late responses no longer reach this fragment's views.
     */
    override fun onDestroy() {
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        stopTimer()
        bag.clear()
        super.onDestroy()
    }

    /**
     * Pops the activity's fragment back stack rather than finishing the activity.
     */
    private fun finish() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        private const val ADD_ACCOUNT = "ADD_ACCOUNT"
        private const val TAG = "LA"
        /**
         * Request codes that onActivityResult switches on, for the hint picker and for retrieved
         * SMS messages.
         */
        private const val READ_NUMBER_REQUEST = 111
        const val READ_SMS_REQUEST = 222

        /**
         * The only way shown here to pass the add-account flag; a fragment built without arguments
         * reads it as false.
         */
        @JvmStatic
        fun getInstance(addAccount: Boolean): LoginFragment {
            val fragment = LoginFragment()
            val args = Bundle()
            args.putBoolean(ADD_ACCOUNT, addAccount)
            fragment.arguments = args
            return fragment
        }
    }
}
