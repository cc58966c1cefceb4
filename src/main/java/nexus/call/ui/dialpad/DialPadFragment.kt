/*
 * Runs a phone dial pad screen: the number is typed on twelve key buttons or the keyboard, DTMF
 * tones play while keys are held, the text is formatted as a phone number, and a plan route must
 * be chosen before a call is placed. Key presses go from onPressed to keyPressed, which plays a
 * tone and feeds the key code into the digits EditText. The TextWatcher callbacks then notify the
 * host and refresh the delete button. A debounced text flow calls getRoutes, and the delegate's
 * plan callback feeds setPlan, which fills the plan row and selectedRoute. handleDialButtonPressed
 * needs that route before it calls CallUtils.createCall. The ToneGenerator exists only between
 * onStart and onStop, and every use of it goes through mToneGeneratorLock.
 */
package nexus.call.ui.dialpad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.SelectCountryDialog
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.methods.PlanRoute
import nexus.call.ui.dialpad.views.DialPadKeyButton
import nexus.call.ui.dialpad.views.DialPadView
import nexus.call.ui.dialpad.views.DialpadSlidingRelativeLayout
import nexus.call.ui.dialpad.views.FloatingActionButtonController
import nexus.call.utils.CallUtils
import nexus.chat.getChatKit
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Currency
import nexus.core.util.formattedAmount
import java.util.Locale

/**
 * The fragment is its own listener for long clicks, Enter key events, text changes and dial key
 * presses, so the handlers below branch on the view id.
 */
class DialPadFragment : BaseFragment(), View.OnLongClickListener,
    View.OnKeyListener, TextWatcher, DialPadKeyButton.OnPressedListener {
    /**
     * The context comes from the hosting activity, so it is null whenever the fragment is not
     * attached.
     */
    override fun getContext(): Context? = activity

    /**
     * Implemented by the host. After every text change it receives the digits as displayed,
     * formatting spaces included.
     */
    interface OnDialPadQueryChangedListener {
        fun onDialPadQueryChanged(query: String)
    }

    /**
     * Read by onHiddenChanged: when true, the dial pad animates in and the call button scales over
     * mDialPadSlideInDuration; when false, the scale takes 0 ms.
     */
    var animate: Boolean = false

    companion object {
        /**
         * Bundle key under which mDigitsFilledByIntent survives a recreation.
         */
        private const val PREF_DIGITS_FILLED_BY_INTENT = "pref_digits_filled_by_intent"
        const val TAG = "DialPadFragment"

        private const val EMPTY_NUMBER = ""
        /**
         * Relative volume given to the ToneGenerator, on Android's 0 to 100 scale.
         */
        private const val TONE_RELATIVE_VOLUME = 60
        private const val DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF
        /**
         * A duration of -1 keeps a key tone playing until stopTone runs, which onPressed does when
         * the last held key is released.
         */
        private const val TONE_LENGTH_INFINITE = -1
        /**
         * Default playTone duration, used by the short error tone when dialing with an empty pad.
         */
        private const val TONE_LENGTH_MS = 100
        private const val ADD_CALL_MODE_KEY = "add_call_mode"

        /**
         * True only for an ACTION_DIAL or ACTION_VIEW intent with the add-call extra set to true.
         * A null intent, any other action or a missing extra gives false; for example, ACTION_CALL
         * with the extra set to true still returns false.
         */
        fun isAddCallMode(intent: Intent?): Boolean {
            if (intent == null) {
                return false
            }
            return if (intent.action == Intent.ACTION_DIAL || intent.action == Intent.ACTION_VIEW) {
                intent.getBooleanExtra(ADD_CALL_MODE_KEY, false)
            } else {
                false
            }
        }
    }

    private lateinit var countryUtils: SelectCountryDialog

    /**
     * Reloaded from the system setting on each onResume. While false, playTone and stopTone return
     * without touching the generator.
     */
    private var mDTMFToneEnabled = false

    /**
     * Non-null only between onStart and onStop, and stays null if creation threw. Every read and
     * write is inside synchronized(mToneGeneratorLock).
     */
    private var mToneGenerator: ToneGenerator? = null
    private val mToneGeneratorLock = Any()
    /**
     * Set when an intent supplied the number and cleared once the text becomes empty. It is saved
     * and restored through the instance-state bundle.
     */
    private var mDigitsFilledByIntent = false
    /**
     * True only when onCreate got no saved state, and cleared at the end of the first onResume.
     * Together with mStartedFromNewIntent it gates fillDigitsIfNecessary.
     */
    private var mFirstLaunch = false
    private var mStartedFromNewIntent = false
    /**
     * Assigned in onCreateView. isLayoutReady checks whether it is initialized before intent
     * handling touches it.
     */
    lateinit var digitsWidget: EditText
        private set
    private lateinit var mDialPadView: DialPadView
    private lateinit var callBtnController: FloatingActionButtonController
    private var callBtnBg: FrameLayout? = null
    /**
     * Loaded from CallUtils in onResume and reset in onPause. A dial press with an empty pad
     * copies it into the field.
     */
    private var mLastNumberDialed = EMPTY_NUMBER

    /**
     * Keys currently held down. The tone stops only when this set becomes empty, so releasing one
     * key while another is still held leaves the tone playing.
     */
    private var mPressedDialPadKeys = HashSet<View>(12)

    private lateinit var planLyt: LinearLayout
    lateinit var planImg: ImageView
    lateinit var planProgress: ProgressBar
    lateinit var planNameTv: TextView
    lateinit var planNumberTv: TextView
    lateinit var planPriceTv: TextView
    lateinit var planPriceTimeTv: TextView
    private lateinit var countryTv: TextView

    private var mDelete: View? = null

    private var mChat: View? = null
    /**
     * Assigned in onResume by casting the activity to DialPadActivity, and notified in
     * afterTextChanged.
     */
    private var mDialPadQueryListener: OnDialPadQueryChangedListener? = null
    private var mDialPadSlideInDuration = 0
    /**
     * When true at onStop, the pad is cleared once and the flag is reset.
     */
    private var mClearDigitsOnStop = false
    /**
     * Holds the subscription from createChat. onDestroy clears it so the result callbacks are
     * disposed with the fragment.
     */
    private val bag = CompositeDisposable()
    /**
     * Region code used for the number formatter, the country label and chat creation. Wherever it
     * is null, "TJ" is used instead.
     */
    private var selectedCountryCode: String?= null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        countryUtils = SelectCountryDialog.getInstance(requireActivity())

        // A null bundle means a fresh start rather than a recreation, which lets intent digits be
        // filled only once.
        mFirstLaunch = bundle == null

        selectedCountryCode = CallUtils.getSelectedCountry()

        // Restores the intent flag written by onSaveInstanceState.
        if (bundle != null) {
            val digitsFilledByIntent = bundle.getBoolean(PREF_DIGITS_FILLED_BY_INTENT)
            mDigitsFilledByIntent = digitsFilledByIntent
        }
        mDialPadSlideInDuration = resources.getInteger(R.integer.dialpad_slide_in_duration)
    }

    override fun onDestroy() {
        // Disposes pending chat-creation subscriptions so their callbacks never touch a destroyed
        // fragment.
        bag.clear()
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.fragment_dialpad, container, false)

        fragmentView.buildLayer()

        mDialPadView = fragmentView.findViewById(R.id.dialpad_view)!!

        // Lets the user place the cursor and edit in the middle of the digits instead of only
        // appending.
        mDialPadView.canDigitsBeEdited = true
        digitsWidget = mDialPadView.getDigits()
        digitsWidget.typeface = Theme.font_2

        // Tapping the field shows the cursor only when there is text to edit; keyPressed hides it
        // again when the cursor sits at the end.
        digitsWidget.setDebounceClickListener(action = {
            if (!isDigitsEmpty()) {
                digitsWidget.isCursorVisible = true
            }
        })

        // Enter in the field dials through onKey, a long press makes the cursor visible, and text
        // changes go to afterTextChanged.
        digitsWidget.setOnKeyListener(this)
        digitsWidget.setOnLongClickListener(this)
        digitsWidget.addTextChangedListener(this)
        digitsWidget.setElegantTextHeight(false)


        // The formatter's region is fixed when the view is created; later setCountry calls change
        // the label and selectedCountryCode but not this watcher.
        digitsWidget.addTextChangedListener(PhoneNumberFormattingTextWatcher(selectedCountryCode ?: "TJ"))

        // Reload the plan routes once typing has paused
        val textFlow: Flow<CharSequence> = CallUtils.textInputAsFlow(digitsWidget)
        // Collected in the fragment's lifecycleScope, so the debounced route reload stops when the
        // fragment is destroyed.
        textFlow.map { it.toString() }
            .debounce(500)
            .onEach {
                getRoutes()
            }.launchIn(lifecycleScope)


        // The twelve key buttons are wired only when the layout contains the "one" key.
        val one = fragmentView.findViewById<View?>(R.id.one)
        if (one != null) {
            setupMapClickListeners(fragmentView)
        }

        // A tap deletes one character through keyPressed; a long press clears everything through
        // onLongClick.
        mDelete = mDialPadView.getDeleteButton()
        mDelete?.setDebounceClickListener(action = {
            keyPressed(KeyEvent.KEYCODE_DEL)
        })
        mDelete?.setOnLongClickListener(this)

        // The number is sent without spaces, dashes or brackets, so "+992 12-34" becomes
        // "+9921234".
        mChat = mDialPadView.getChatButton()
        mChat?.setDebounceClickListener(action = {
            createChat(clearNumber(digitsWidget.text.toString()))
        })
        mChat?.setOnLongClickListener(this)



        // With an empty field the host activity, which must implement HostInterface, decides
        // whether the touch is consumed. With text present the touch is not consumed, and with no
        // activity it is.
        fragmentView.findViewById<View>(R.id.spacer)!!.setOnTouchListener { v, event ->
            if (this.isDigitsEmpty()) {
                if (activity != null) {
                    (requireActivity() as HostInterface).onDialPadSpacerTouchWithEmptyQuery()
                } else {
                    true
                }
            } else {
                false
            }
        }

        // The cursor starts hidden and is shown only by a tap on non-empty text or a long press.
        digitsWidget.isCursorVisible = false

        val floatingActionBtnContainer = fragmentView.findViewById<FrameLayout>(R.id.dialpad_floating_action_button_container)!!

        val mCallViewButton = fragmentView.findViewById<ImageButton>(R.id.dialpad_floating_action_button)!!
        callBtnBg = floatingActionBtnContainer
        // Haptic feedback comes first, then the dial logic, which may dial, refill the last number
        // or ask for a plan.
        mCallViewButton.setDebounceClickListener(action = {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            handleDialButtonPressed()
        })

        // Used by onHiddenChanged to hide, scale in or scale out the floating call button.
        callBtnController = FloatingActionButtonController(activity, floatingActionBtnContainer, mCallViewButton)
        countryTv = mDialPadView.findViewById(R.id.countryTv)!!
        countryTv.setTextColor(theme.getColor("key_rowTextBlack"))
        mDialPadView.findViewById<ImageView>(R.id.countryArrow)!!.setColorFilter(theme.getColor("key_rowTextBlack"))
        mDialPadView.findViewById<ImageView>(R.id.planArrow)!!.setColorFilter(theme.getColor("key_primaryColor"))

        // Opens the country picker; the country row is independent of the country detected from a
        // typed "+" prefix.
        mDialPadView.findViewById<View>(R.id.countryLyt)!!.setDebounceClickListener(action = {
            countryUtils.showCountries(CountrySelectionListener(this))
        })

        mDialPadView.findViewById<View>(R.id.dialpad_divider)!!.setBackgroundColor(theme.getColor("key_dividerGrey"))

        mDialPadView.findViewById<View>(R.id.dialpad_divider1)!!.setBackgroundColor(theme.getColor("key_dividerGrey"))

        mDialPadView.findViewById<View>(R.id.planDivider)!!.setBackgroundColor(theme.getColor("key_dividerGrey"))

        // Shows the label for the stored region before any digits exist.
        setCountry(selectedCountryCode ?: "TJ")

        planLyt = mDialPadView.findViewById(R.id.planLyt)!!
        // The plan row starts visible with the "select plan" prompt, and getRoutes or setPlan
        // replace it later.
        planLyt.visibility = View.VISIBLE
        planImg = mDialPadView.findViewById(R.id.planImg)!!
        planProgress = mDialPadView.findViewById(R.id.planProgress)!!
        planNameTv = mDialPadView.findViewById(R.id.planNameTv)!!
        planNumberTv = mDialPadView.findViewById(R.id.planNumberTv)!!
        planNameTv.text = getString(R.string.select_plan)
        planPriceTv = mDialPadView.findViewById(R.id.planPriceTv)!!
        planPriceTimeTv = mDialPadView.findViewById(R.id.planPriceTimeTv)!!


        // Asks the call delegate to pick a plan for the cleaned number. Only a callback with a
        // non-null planId updates the row through setPlan.
        planLyt.setDebounceClickListener(action = {
            val cleared = clearNumber(digitsWidget.text.toString())

            getCallKit(NCPCore.getInstance()).callManager.getDelegate()?.selectCallPlan(this, cleared, callback = { planId, title, icon, number ->
                if (planId != null) setPlan(planId, title, icon, number)
            })
        })

        planImg.setColorFilter(theme.getColor("key_primaryColor"))
        planNameTv.setTextColor(theme.getColor("key_primaryColor"))
        planNameTv.setTextColor(theme.getColor("key_primaryColor"))
        planPriceTv.setTextColor(theme.getColor("key_primaryColor"))
        planPriceTimeTv.setTextColor(theme.getColor("key_rowTextBlack"))
        planNumberTv.setTextColor(theme.getColor("key_rowTextBlack"))


        return fragmentView
    }

    /**
     * The label is the localized country name of a Locale built with an empty language and the
     * given region, so only the region part is shown.
     */
    fun setCountry(code: String?) {
        selectedCountryCode = code
        val loc = Locale("", code)
        countryTv.text = loc.getDisplayName()
    }

    /**
     * Filled by setPlan from planRoutes. handleDialButtonPressed places a call only while it is
     * non-null.
     */
    var selectedRoute: PlanRoute?= null
    var selectedPlanId: String?= null
    /**
     * Searched by setPlan for the route whose profilePlanId matches. getRoutes resets it to empty
     * when the number is too short.
     */
    var planRoutes:  List<PlanRoute> = emptyList()
    /**
     * Runs on the main thread from the debounced flow. A cleaned number of at least two characters
     * shows the spinner in place of the plan icon and starts loadRoutes in a new IO scope that is
     * not tied to the lifecycle. "1" resets the plan state while "12" starts a load.
     */
    private fun getRoutes() {
        val cleared = clearNumber(digitsWidget.text.toString())

        if (cleared.trim().length >= 2) {
            planImg.visibility = View.GONE
            planProgress.visibility = View.VISIBLE
            CoroutineScope(Dispatchers.IO).launch { loadRoutes(this@DialPadFragment, cleared) }
        } else {
            // Fewer than two characters clears the selection and puts the plan row back to its
            // default prompt, icon and empty price.
            planRoutes = emptyList()
            selectedRoute = null
            selectedPlanId = null
            planNameTv.text = getString(R.string.select_plan)
            planImg.setImageResource(R.drawable.ic_phone_route)
            planImg.setColorFilter(Theme.getColor("key_primaryColor"))
            planNumberTv.visibility = View.GONE
            planPriceTv.text = ""
            planPriceTimeTv.text = ""
        }
    }

    /**
     * May be called from any thread, because its work is posted to the UI thread. If no loaded
     * route matches the id, selectedRoute becomes null while selectedPlanId is still set, so the
     * dial button will keep asking for a plan.
     */
    fun setPlan(profilePlanId: String, title: String?, icon: String?, number: String?) {
        requireActivity().runOnUiThread {
            selectedRoute = this.planRoutes.find { it.profilePlanId() == profilePlanId }
            selectedPlanId = profilePlanId
            planNameTv.text = title
            icon?.let { loadImage(it, planImg) }
            selectedRoute?.route?.let {
                // A route with a rate shows that rate in the route's currency, or USD when none is
                // given, followed by the per-minute suffix. A route without a rate shows blank
                // texts.
                planPriceTv.text = it.rate?.formattedAmount(it.currency ?: Currency.USD) ?: ""
                planPriceTimeTv.text = if (it.rate != null) getString(R.string.min) else ""
            } ?: run {
                // Without a route, a package shows its available amount with the per-minute
                // suffix; with neither, both price texts are blanked.
                selectedRoute?.`package`?.let {
                    planPriceTv.text = it.available.toString()
                    planPriceTimeTv.text = getString(R.string.min)
                } ?: run {
                    planPriceTv.text = ""
                    planPriceTimeTv.text = ""
                }
            }
            // A number from the callback is shown in display format; without one the number line
            // is hidden.
            number?.let {
                planNumberTv.text = it.toDisplayNumber()
                planNumberTv.visibility = View.VISIBLE
            } ?: run {
                planNumberTv.visibility = View.GONE
            }
            planLyt.visibility = View.VISIBLE
        }
    }

    /**
     * Runs LoadImageCoroutine off the main thread, in a scope not bound to the fragment's
     * lifecycle.
     */
    fun loadImage(fileId: String, img: ImageView) {
        CoroutineScope(Dispatchers.IO).launch {
            LoadImageCoroutine(fileId, this@DialPadFragment, img)()
        }
    }

    private val isLayoutReady: Boolean
        get() = this::digitsWidget.isInitialized

    /**
     * Acts only on a first launch or a new intent, and only for the "ACTION_OPEN_NUMBER" action
     * with a non-null number extra.
     */
    private fun fillDigitsIfNecessary(input: Intent?) {
        if (!mFirstLaunch && !mStartedFromNewIntent) {
            return
        }

        if (input != null && input.action != null && input.action == "ACTION_OPEN_NUMBER") {
            val number = input.getStringExtra("EXTRA_PHONE_NUMBER")
            if (number != null) {
                mDigitsFilledByIntent = true
                setFormattedDigits(number)
            }
        }
    }
    /**
     * A host other than DialPadActivity just clears the new-intent flag. If the view is not built
     * yet, the method returns with the flag still set, so a later call can still fill the digits.
     * Add-call intents never prefill digits.
     */
    private fun configureScreenFromIntent(parent: Activity?) {
        if (parent !is DialPadActivity) {
            setStartedFromNewIntent(false)
            return
        }
        val intent = parent.intent
        if (!isLayoutReady) {
            return
        }
        if (!isAddCallMode(intent)) {
            fillDigitsIfNecessary(intent)
        }

        setStartedFromNewIntent(false)
    }

    fun setStartedFromNewIntent(started: Boolean) {
        mStartedFromNewIntent = started
    }

    fun setCallRateInformation(countryName: String?, displayRate: String?, balance: String?) {
        mDialPadView.setCallRateInformation(countryName, displayRate, balance)
    }

    /**
     * An empty string leaves the current text untouched. Otherwise the whole content is replaced,
     * and afterTextChanged is called directly so the host and the delete button see the new text.
     */
    private fun setFormattedDigits(digits: String) {
        val normalizedNumber = digits
        if (normalizedNumber.isEmpty()) {
            return
        }
        val editable = digitsWidget.text
        editable.replace(0, editable.length, normalizedNumber)
        afterTextChanged(editable)
    }


    /**
     * All twelve keys report presses and releases to onPressed; zero also gets a long-click
     * listener so a held 0 can become '+'.
     */
    private fun setupMapClickListeners(fragmentView: View) {
        val resourceIdButtons = intArrayOf(
            R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound
        )
        for (resId in resourceIdButtons) {
            val key = fragmentView.findViewById<View?>(resId) as DialPadKeyButton
            key.setOnPressedListener(this)
        }
        val zero = fragmentView.findViewById<DialPadKeyButton>(R.id.zero)!!
        zero.setOnLongClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Creating a ToneGenerator can be slow, so any creation taking more than 50 ms is logged.
        val t1 = System.currentTimeMillis()
        synchronized(mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    // If creation throws, the generator stays null and every tone request becomes
                    // a no-op until the next onStart.
                    mToneGenerator = ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME)
                } catch (e: RuntimeException) {
                    Log.w(TAG, "Exception caught while creating local tone generator: $e")
                    mToneGenerator = null
                }
            }
        }
        val diff = System.currentTimeMillis() - t1
        if (diff > 50) {
            Log.i(TAG, "Time for ToneGenerator creation: $diff")
        }
    }

    override fun onResume() {
        super.onResume()
        // The cast yields null when there is no activity, so no query notifications are sent in
        // that case.
        mDialPadQueryListener = activity as DialPadActivity?
        queryLastOutgoingCall()

        // DTMF tones are on unless the system setting is 0; if the setting is missing, the default
        // of 1 counts as enabled.
        mDTMFToneEnabled = Settings.System.getInt(requireActivity().contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1
        // Keys held when the fragment paused never got a release event, so the set is emptied to
        // keep stale views from blocking stopTone.
        mPressedDialPadKeys.clear()

        configureScreenFromIntent(activity)

        updateDeleteButtonEnabledState()
        if (mFirstLaunch) {
            // On the first resume the show path runs once: the call button scales in, the activity
            // is told the dial pad is shown, and the digits field gets focus.
            onHiddenChanged(false)
        }

        mFirstLaunch = false
    }

    override fun onPause() {
        super.onPause()
        // A key still held while pausing would otherwise leave an infinite tone playing.
        stopTone()
        mPressedDialPadKeys.clear()

        mLastNumberDialed = EMPTY_NUMBER
    }

    override fun onStop() {
        super.onStop()
        synchronized(mToneGeneratorLock) {
            // Released under the lock so a concurrent playTone or stopTone cannot use a released
            // generator.
            mToneGenerator?.release()
            mToneGenerator = null
        }
        if (mClearDigitsOnStop) {
            mClearDigitsOnStop = false
            clearDialPad()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(PREF_DIGITS_FILLED_BY_INTENT, mDigitsFilledByIntent)
    }

    private fun keyPressed(keyCode: Int) {
        // Input is ignored while the fragment has no view or is slid away (non-zero translationY),
        // so hidden keys cannot change the number.
        if (view == null || view?.translationY != 0f) {
            return
        }
        when (keyCode) {
            // Digit keys play an infinite tone that lasts until release. DEL and PLUS fall through
            // to the empty branch and play nothing.
            KeyEvent.KEYCODE_0 -> playTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_1 -> playTone(ToneGenerator.TONE_DTMF_1, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_2 -> playTone(ToneGenerator.TONE_DTMF_2, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_3 -> playTone(ToneGenerator.TONE_DTMF_3, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_4 -> playTone(ToneGenerator.TONE_DTMF_4, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_5 -> playTone(ToneGenerator.TONE_DTMF_5, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_6 -> playTone(ToneGenerator.TONE_DTMF_6, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_7 -> playTone(ToneGenerator.TONE_DTMF_7, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_8 -> playTone(ToneGenerator.TONE_DTMF_8, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_9 -> playTone(ToneGenerator.TONE_DTMF_9, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_POUND -> playTone(ToneGenerator.TONE_DTMF_P, TONE_LENGTH_INFINITE)
            KeyEvent.KEYCODE_STAR -> playTone(ToneGenerator.TONE_DTMF_S, TONE_LENGTH_INFINITE)
            else -> {}
        }

        view?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

        val event = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        // The synthetic key-down lets the EditText insert or delete at the cursor exactly as a
        // hardware key would, which also triggers the formatter and the TextWatcher.
        digitsWidget.onKeyDown(keyCode, event)

        // If the cursor is at the end of the text we hide it.
        val length = digitsWidget.length()
        if (length == digitsWidget.selectionStart && length == digitsWidget.selectionEnd) {
            digitsWidget.isCursorVisible = false
        }

        val number = digitsWidget.text.toString()
        if (mChat != null) {
            // The chat button shows for a displayed length from 5 to 18 characters, formatting
            // included. "+992 1" (6 characters) shows it, while "+99" (3) keeps it invisible.
            mChat!!.visibility = if (number.length >= 5 && number.length < 19) View.VISIBLE else View.INVISIBLE
        }

        // A leading "+" lets the country label follow the dialed prefix. setCountry also
        // overwrites selectedCountryCode, so once a code is detected, the fallback below shows
        // that detected country rather than the one picked earlier.
        if (number.length > 1 && number.startsWith("+")) {
            val code = CallUtils.getCountryIsoCode(number)
            // An empty code or "001" keeps the current country.
            if (code.isNotEmpty() && code != "001") {
                setCountry(code)
                return
            }
        }
        setCountry(selectedCountryCode ?: "TJ")
    }

    /**
     * Only Enter on the digits field is consumed, to dial. Every other key returns false so the
     * EditText handles it normally.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        when (v.id) {
            R.id.digits -> {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    handleDialButtonPressed()
                    return true
                }
            }
        }
        return false
    }

    /**
     * A press maps the key's view id to a key code and records the view as held. A release removes
     * it and stops the tone only once no key is held: holding 1, pressing 2 and releasing 1 keeps
     * the tone, and releasing 2 stops it.
     */
    override fun onPressed(view: View?, pressed: Boolean) {
        if (pressed) {
            when (view?.id) {
                R.id.one -> {
                    keyPressed(KeyEvent.KEYCODE_1)
                }
                R.id.two -> {
                    keyPressed(KeyEvent.KEYCODE_2)
                }
                R.id.three -> {
                    keyPressed(KeyEvent.KEYCODE_3)
                }
                R.id.four -> {
                    keyPressed(KeyEvent.KEYCODE_4)
                }
                R.id.five -> {
                    keyPressed(KeyEvent.KEYCODE_5)
                }
                R.id.six -> {
                    keyPressed(KeyEvent.KEYCODE_6)
                }
                R.id.seven -> {
                    keyPressed(KeyEvent.KEYCODE_7)
                }
                R.id.eight -> {
                    keyPressed(KeyEvent.KEYCODE_8)
                }
                R.id.nine -> {
                    keyPressed(KeyEvent.KEYCODE_9)
                }
                R.id.zero -> {
                    keyPressed(KeyEvent.KEYCODE_0)
                }
                R.id.pound -> {
                    keyPressed(KeyEvent.KEYCODE_POUND)
                }
                R.id.star -> {
                    keyPressed(KeyEvent.KEYCODE_STAR)
                }
                else -> {
                    Log.wtf(TAG, "Unexpected onTouch(ACTION_DOWN) event from: $view")
                }
            }
            if (view != null) {
                mPressedDialPadKeys.add(view)
            }
        } else {
            mPressedDialPadKeys.remove(view)
            if (mPressedDialPadKeys.isEmpty()) {
                stopTone()
            }
        }
    }

    /**
     * Does nothing unless the core is connected. On success it opens the new channel through the
     * call delegate when a channelId is present and then finishes the activity. On failure a
     * dialog offers a retry that calls this method again with the same number.
     */
    private fun createChat(number: String) {
        if (CallUtils.isCoreConnected(requireActivity())) {
            progressDialog.show()
            val chat = getChatKit(NCPCore.getInstance()).channel
            bag.add(
                chat.createDirectMessage(number, selectedCountryCode ?: "TJ")
                    .subscribe({ channelObject ->
                        progressDialog.dismiss()
                        channelObject.channelId?.let {
                            getCallKit(NCPCore.getInstance()).callManager.getDelegate()?.openChannel(requireActivity(), it)
                        }
                        requireActivity().finish()
                    }) {
                        progressDialog.dismiss()
                        val builder = ViewUtils.getAlertDialog(requireContext(), null, getString(R.string.request_error_repeat))
                        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }
                        builder.setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            createChat(number)
                        }
                        builder.create().show()
                    }
            )
        }
    }

    /**
     * Delete clears the whole number. A held zero turns into '+'. On the digits field the cursor
     * is shown and false is returned, so the default long-press handling still runs.
     */
    override fun onLongClick(view: View): Boolean {
        when (view.id) {
            R.id.deleteButton -> {
                clearDialPad()
                return true
            }
            R.id.zero -> {
                // The press already typed a '0', so it is removed first when zero is still held.
                // "99" held on 0 goes "990" and then "99+".
                if (mPressedDialPadKeys.contains(view)) {
                    removePreviousDigitIfPossible('0')
                }
                // Stopping the tone and dropping zero from the held set here means the later
                // release does not need to stop it again.
                keyPressed(KeyEvent.KEYCODE_PLUS)
                stopTone()
                mPressedDialPadKeys.remove(view)
                return true
            }
            R.id.digits -> {
                digitsWidget.isCursorVisible = true
                return false
            }
        }
        return false
    }

    /**
     * Deletes the character just before the cursor only when it equals the given digit. A cursor
     * at position 0 or a different preceding character leaves the text unchanged.
     */
    private fun removePreviousDigitIfPossible(currentDigit: Char) {
        val currentPosition = digitsWidget.selectionStart
        if (currentPosition > 0) {
            if (currentDigit == digitsWidget.text[currentPosition - 1]) {
                digitsWidget.setSelection(currentPosition)
                digitsWidget.text.delete(currentPosition - 1, currentPosition)
            }
        }
    }

    private fun hideAndClearDialPad(animate: Boolean) {
        (activity as DialPadActivity?)?.hideDialpadFragment(animate, true)
    }

    /**
     * Empty digits refill the last number or beep. Without a selected route, the delegate is asked
     * for a plan and the method returns, so a later press does the dialing. Text of only spaces,
     * dashes or brackets cleans to nothing and clears the pad.
     */
    private fun handleDialButtonPressed() {
        if (isDigitsEmpty()) {
            handleDialButtonClickWithEmptyDigits()
        } else {
            val cleared = clearNumber(digitsWidget.text.toString())
            if (selectedRoute == null) {
                if (cleared.isNotEmpty()) {
                    getCallKit(NCPCore.getInstance()).callManager.getDelegate()?.selectCallPlan(this, cleared, callback = { planId, title, icon, number ->
                        if (planId != null) setPlan(planId, title, icon, number)
                    })
                }
                return
            }

            if (TextUtils.isEmpty(cleared)) {
                clearDialPad()
            } else {
                var normalizedNumber = cleared
                // The E.164 conversion is applied only to the number passed to createCall; the
                // stored last-dialed number keeps the cleaned form.
                if (CallUtils.getFormatDialedNumber()) {
                    normalizedNumber = cleared.e164Number()
                }
                CallUtils.setLastDialedNumber(cleared)
                // If permission is missing, the check is assumed to request it, and
                // onRequestPermissionsResult re-enters this method once the user answers.
                if (AppPermissionUtils.checkRecordAudioPermission(this@DialPadFragment, 555)) {
                    CallUtils.createCall(requireActivity(), PublicCall.CallType.peer2PSDN, null, null, normalizedNumber, false, selectedRoute, true)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (AppPermissionUtils.hasRecordAudioPermission(requireContext())) {
            handleDialButtonPressed()
        } else {
            ViewUtils.showErrorDialog(requireActivity(), null, getString(R.string.permission_not_granted))
        }
    }

    /**
     * Clearing also resets the country label to the stored region, undoing a label shown for a
     * typed prefix that was not stored.
     */
    fun clearDialPad() {
        digitsWidget.text?.clear()
        setCountry(selectedCountryCode ?: "TJ")
    }

    /**
     * With a remembered number, the first press only fills it in with the cursor at the end and a
     * second press dials it. Without one, a short negative tone plays.
     */
    private fun handleDialButtonClickWithEmptyDigits() {
        if (mLastNumberDialed.isNotEmpty()) {
            digitsWidget.setText(mLastNumberDialed)
            digitsWidget.setSelection(digitsWidget.text.length)
        } else {
            playTone(ToneGenerator.TONE_PROP_NACK)
        }
    }

    /**
     * Plays nothing when DTMF tones are disabled, when the ringer is silent or vibrate-only, or
     * when no generator exists. The lock keeps onStop from releasing the generator mid-call.
     */
    private fun playTone(tone: Int, durationMs: Int = TONE_LENGTH_MS) {
        if (!mDTMFToneEnabled) {
            return
        }
        val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE -> return
            AudioManager.RINGER_MODE_NORMAL -> synchronized(mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    return
                }
                mToneGenerator!!.startTone(tone, durationMs)
            }
            else -> return
        }
    }

    /**
     * Also skipped when DTMF is disabled, matching playTone, which never started a tone in that
     * case.
     */
    private fun stopTone() {
        if (!mDTMFToneEnabled) {
            return
        }
        synchronized(mToneGeneratorLock) {
            if (mToneGenerator == null) {
                return
            }
            mToneGenerator!!.stopTone()
        }
    }

    /**
     * The delete button is enabled only while there is text, and the update is skipped when the
     * fragment is detached.
     */
    private fun updateDeleteButtonEnabledState() {
        if (activity == null) {
            return
        }
        val digitsNotEmpty = !isDigitsEmpty()
        mDelete?.isEnabled = digitsNotEmpty
    }

    private fun isDigitsEmpty(): Boolean {
        return digitsWidget.length() == 0
    }

    private fun queryLastOutgoingCall() {
        mLastNumberDialed = CallUtils.getLastDialedNumber()
    }

    /**
     * Requires a DialPadActivity host. On show, the call button is hidden first and then scaled in
     * over the slide-in duration, or instantly when animate is false, before the activity is told
     * and the digits get focus. On hide, it scales out only when animating and is hidden at once
     * otherwise.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        val activity = requireActivity() as DialPadActivity
        val dialPadView = view?.findViewById<DialPadView?>(R.id.dialpad_view)
        if (!hidden) {
            if (animate && dialPadView != null) {
                dialPadView.animateShow()
            }
            callBtnController.setVisible(false)
            callBtnController.scaleIn(if (animate) mDialPadSlideInDuration else 0)
            activity.onDialpadShown()
            digitsWidget.requestFocus()
        }

        if (hidden) {
            if (animate) {
                callBtnController.scaleOut()
            } else {
                callBtnController.setVisible(false)
            }
        }
    }

    /**
     * Forwards the slide position to the root layout; when there is no view, nothing happens.
     */
    fun setYFraction(yFraction: Float) {
        val slidingRelativeLayout = view as DialpadSlidingRelativeLayout?
        slidingRelativeLayout?.setYFraction(yFraction)
    }

    private fun clearNumber(input: String): String {
        // Only spaces, dashes and brackets are removed. "(12) 34-56" becomes "123456", and other
        // characters such as '+' are kept.
        return input.replace(" ", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
    }

    /**
     * The chosen number goes through e164Number before it replaces the text, and the cursor moves
     * to the end.
     */
    fun numberSelected(number: String) {
        digitsWidget.setText(number.e164Number())
        digitsWidget.setSelection(digitsWidget.text.length)
    }

    /**
     * Implemented by the host activity to decide how a spacer touch on an empty dial pad is
     * handled.
     */
    interface HostInterface {
        fun onDialPadSpacerTouchWithEmptyQuery(): Boolean
    }

    /**
     * Returns 0 before onCreateView has assigned the dial pad view.
     */
    fun getDialPadHeight(): Int {
        return if (this::mDialPadView.isInitialized) mDialPadView.height else 0
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {  }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    /**
     * Emptying the field clears the intent flag and hides the cursor. Every change passes the
     * displayed text to the host's query listener and refreshes the delete button's enabled state.
     */
    override fun afterTextChanged(input: Editable) {
        if (isDigitsEmpty()) {
            mDigitsFilledByIntent = false
            digitsWidget.isCursorVisible = false
        }
        mDialPadQueryListener?.onDialPadQueryChanged(digitsWidget.text.toString())
        updateDeleteButtonEnabledState()
    }
}
