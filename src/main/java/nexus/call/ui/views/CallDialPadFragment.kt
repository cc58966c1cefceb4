/*
 * Shows an in-call DTMF dial pad and turns key presses into tones for the current call. On-screen
 * keys (touch, D-pad centre or Enter, accessibility hover and click) and hardware keys (through
 * DTMFKeyListener, either installed on the digits field or reached through
 * onDialerKeyDown/onDialerKeyUp) all end in processDtmf. processDtmf sends the tone to callId
 * through the call manager and appends the digit to a read-only field. onCreateView must run
 * before anything touches the lateinit views, and callId must be set, usually by
 * animateShowDialPad, for tones to go out.
 */
package nexus.call.ui.views

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Spannable
import android.text.method.DialerKeyListener
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import kotlin.math.max

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.sendDTMF
import nexus.call.ui.dialpad.views.DialPadKeyButton
import nexus.call.ui.dialpad.views.DialPadView
import nexus.core.NCPCore

/**
 * The fragment itself is the touch, key, hover and click listener for all twelve key buttons and
 * the back button; each key handler maps the view id to its character through mDisplayMap.
 */
class CallDialPadFragment : Fragment(), View.OnTouchListener, View.OnKeyListener,
    View.OnHoverListener, View.OnClickListener{

    private lateinit var mDialpadView: DialPadView
    private lateinit var mDtmfDialerField: EditText
    /**
     * Nullable so onDialerKeyDown and onDialerKeyUp return false before onCreateView and after
     * onDestroyView.
     */
    private var mDialerKeyListener: DTMFKeyListener? = null


    companion object {
        val TAG: String = CallDialPadFragment::class.java.simpleName
        /**
         * Shared by every instance; ids not in this map, such as the back button, are ignored by
         * the tone handlers.
         */
        private val mDisplayMap = HashMap<Int, Char>()
        private val sHandler: Handler = Handler(Looper.getMainLooper())
        private const val ACCESSIBILITY_DTMF_STOP_DELAY_MILLIS = 50
        /**
         * In dp; onCreateView uses it as the floor for the dial pad height.
         */
        const val MIN_KEYBOARD_HEIGHT = 330

        init {
            mDisplayMap.put(R.id.one, '1')
            mDisplayMap.put(R.id.two, '2')
            mDisplayMap.put(R.id.three, '3')
            mDisplayMap.put(R.id.four, '4')
            mDisplayMap.put(R.id.five, '5')
            mDisplayMap.put(R.id.six, '6')
            mDisplayMap.put(R.id.seven, '7')
            mDisplayMap.put(R.id.eight, '8')
            mDisplayMap.put(R.id.nine, '9')
            mDisplayMap.put(R.id.zero, '0')
            mDisplayMap.put(R.id.pound, '#')
            mDisplayMap.put(R.id.star, '*')
        }
    }

    /**
     * The buttons configureKeypadListeners wires up; the same ids are the keys of mDisplayMap.
     */
    private val mButtonIds = intArrayOf(
        R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
        R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound
    )

    /** The call the tones go to; set whenever the dial pad is shown. */
    var callId: String? = null

    /**
     * Dropping the listener makes the hardware-key entry points report events as unhandled once
     * the view is gone.
     */
    public override fun onDestroyView() {
        mDialerKeyListener = null
        super.onDestroyView()
    }

    /**
     * Reads or replaces the whole digits field; valid only after onCreateView has set
     * mDtmfDialerField.
     */
    var dtmfText: String
        get() = mDtmfDialerField.text.toString()
        set(text) {
            mDtmfDialerField.setText(text)
        }

    /**
     * The callId is stored even when the fragment has no view yet, in which case the animation is
     * skipped.
     */
    fun animateShowDialPad(callId: String) {
        this.callId = callId
        view?.findViewById<DialPadView>(R.id.dialpad_view)?.animateShow()
    }

    /**
     * INVISIBLE keeps the pad's layout space, unlike GONE.
     */
    fun setVisible(on: Boolean) {
        if (on) {
            view?.visibility = View.VISIBLE
        } else {
            view?.visibility = View.INVISIBLE
        }
    }

    /**
     * Uses the listener's one-argument overload, which needs no field or Editable, so key events
     * can be handled without focus on the digits field.
     */
    fun onDialerKeyDown(event: KeyEvent): Boolean {
        Log.d(TAG, "Notifying dtmf key down.")
        return mDialerKeyListener?.onKeyDown(event) ?: false
    }

    fun onDialerKeyUp(event: KeyEvent?): Boolean {
        Log.d(TAG, "Notifying dtmf key up.")
        return mDialerKeyListener?.onKeyUp(event) ?: false
    }

    private fun configureKeypadListeners() {
        val length = mButtonIds.size
        // Each of the twelve ids must resolve to a DialPadKeyButton inside mDialpadView, or the
        // cast throws.
        for (i in 0..length - 1) {
            val button = mDialpadView.findViewById<View>(mButtonIds[i]) as DialPadKeyButton
            button.setOnTouchListener(this)
            button.setOnKeyListener(this)
            button.setOnHoverListener(this)
            button.setOnClickListener(this)
        }
    }

    /**
     * Sends the DTMF tone for a 12-key character of the active call and appends it to the field.
     */
    fun processDtmf(c: Char) {
        // Non 12-key characters are dropped. The tone needs the callId set when the dial pad is
        // shown, but the digit is appended even without one.
        if (PhoneNumberUtils.is12Key(c)) {
            Log.d(TAG, "updating display and sending dtmf tone for '$c'")
            callId?.let {
                getCallKit(NCPCore.getInstance()).callManager.sendDTMF(
                    it, c.toString(), null)
            }
            appendDigitsToField(c)
        } else {
            Log.d(TAG, "ignoring dtmf request for '$c'")
        }
    }

    fun appendDigitsToField(digit: Char) {
        mDtmfDialerField.getText().append(digit)
    }

    /**
     * Limits the digits field to the twelve DTMF characters and turns first key-downs into
     * processDtmf calls. The four-argument overrides run when the field itself gets keys; the
     * one-argument overloads serve onDialerKeyDown and onDialerKeyUp.
     */
    private inner class DTMFKeyListener : DialerKeyListener() {
        /**
         * Overriden to return the appropiate DTMF characters.
         */
        override fun getAcceptedChars(): CharArray {
            return DTMF_CHARACTERS
        }

        /**
         * Returning false reports backspace as unhandled, so this listener never deletes from the
         * field.
         */
        override fun backspace(view: View, content: Editable, keyCode: Int, event: KeyEvent): Boolean {
            return false
        }

        /**
         * True only for left or right Alt and Shift.
         */
        private fun isAcceptableModifierKey(keyCode: Int): Boolean {
            return when (keyCode) {
                KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> true
                else -> false
            }
        }

        /**
         * Only the first down event counts (repeatCount 0), and only if the superclass handled it.
         * Once it did, true is returned even for a rejected character, so the key is consumed
         * either way.
         */
        override fun onKeyDown(view: View, content: Editable, keyCode: Int, event: KeyEvent): Boolean {
            val c = lookup(event, content as Spannable).toChar()
            if (event.repeatCount == 0 && super.onKeyDown(view, content, keyCode, event)) {
                if (DialerKeyListener.ok(getAcceptedChars(), c)) {
                    Log.d(TAG, "DTMFKeyListener reading '$c' from input.")
                    processDtmf(c)
                } else {
                    Log.d(TAG, "DTMFKeyListener rejecting '$c' from input.")
                }
                return true
            }
            return false
        }

        /**
         * The superclass runs first so its key-up handling still happens; true is returned only
         * for the twelve accepted characters.
         */
        override fun onKeyUp(view: View, content: Editable, keyCode: Int, event: KeyEvent): Boolean {
            super.onKeyUp(view, content, keyCode, event)
            val c = lookup(event, content).toChar()
            val accept = DialerKeyListener.ok(getAcceptedChars(), c)
            if (accept) {
                Log.d(TAG, "Stopping the tone for '$c'")
                return true
            }
            return false
        }

        /**
         * A zero character means the key maps to nothing. Pressing 5 gives repeatCount 0, so
         * processDtmf('5') runs and true is returned; holding it sends repeats with repeatCount of
         * at least 1, which return false.
         */
        fun onKeyDown(event: KeyEvent): Boolean {
            val c = lookup(event)
            Log.d(TAG, "DTMFKeyListener.onKeyDown: event '$c'")
            if (event.repeatCount == 0 && c != 0.toChar()) {
                if (DialerKeyListener.ok(getAcceptedChars(), c)) {
                    Log.d(TAG, "DTMFKeyListener reading '$c' from input.")
                    processDtmf(c)
                    return true
                } else {
                    Log.d(TAG, "DTMFKeyListener rejecting '$c' from input.")
                }
            }
            return false
        }

        fun onKeyUp(event: KeyEvent?): Boolean {
            // A null event counts as handled.
            if (event == null) {
                return true
            }

            val c = lookup(event)
            Log.d(TAG, "DTMFKeyListener.onKeyUp: event '$c'")
            return if (DialerKeyListener.ok(getAcceptedChars(), c)) {
                Log.d(TAG, "Stopping the tone for '$c'")
                true
            } else false
        }

        /**
         * Starts from the key's number character. If Alt or Shift is held, or the key has no
         * number, it asks getMatch for one of the twelve characters under the current meta state
         * and keeps the number when nothing matches. On a layout where Shift+3 types '#',
         * KEYCODE_3 with Shift gives '#'.
         */
        private fun lookup(event: KeyEvent): Char {
            val meta = event.getMetaState()
            var number = event.getNumber()

            if (meta and (KeyEvent.META_ALT_ON or KeyEvent.META_SHIFT_ON) != 0
                || number.toInt() == 0
            ) {
                val match = event.getMatch(getAcceptedChars(), meta)
                number = if (match.toInt() != 0) match else number
            }
            return number
        }

        /**
         * Check if the key event will be accepted.
         */
        fun isKeyEventAcceptable(event: KeyEvent): Boolean {
            // Uses the same lookup as the key handlers, so it agrees with what onKeyDown would
            // accept.
            return DialerKeyListener.ok(getAcceptedChars(), lookup(event))
        }

        private val DTMF_CHARACTERS = charArrayOf(
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', '#', '*'
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val parent = inflater.inflate(R.layout.fragment_incall_dialpad, container, false)

        val activity = requireActivity()

        // The larger of 30% of the display height and Theme.dp(MIN_KEYBOARD_HEIGHT). On a
        // 2000-pixel-tall display the first term is 600, which wins only if the dp floor converts
        // to fewer pixels.
        val height = max((ViewUtils.displaySize(activity).y * 0.3).toInt(), Theme.dp(MIN_KEYBOARD_HEIGHT.toFloat()))
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            height)
        parent.layoutParams = params

        mDialpadView = parent.findViewById<DialPadView>(R.id.dialpad_view)!!
        mDialpadView.canDigitsBeEdited = false
        mDialpadView.setBackgroundColor(Theme.getColor("key_inCallDialPadBg"))
        mDtmfDialerField = parent.findViewById<EditText>(R.id.digits)!!
        mDtmfDialerField.typeface = Theme.font
        // The same listener instance serves keys typed into the field and the forwarded events
        // from onDialerKeyDown and onDialerKeyUp.
        mDialerKeyListener = DTMFKeyListener()
        mDtmfDialerField.keyListener = mDialerKeyListener
        mDtmfDialerField.isLongClickable = false
        mDtmfDialerField.isElegantTextHeight = false
        configureKeypadListeners()

        // The back button is routed to onClick, which calls the activity's onBackPressed.
        val backButton = mDialpadView.findViewById<View>(R.id.dialpad_back)!!
        backButton.visibility = View.VISIBLE

        backButton.setOnClickListener(this)

        mDialpadView.findViewById<View>(R.id.dialpad_divider)!!.visibility = View.GONE
        mDialpadView.findViewById<View>(R.id.dialpad_divider1)!!.visibility = View.GONE
        mDialpadView.findViewById<View>(R.id.countryLyt)!!.visibility = View.GONE

        return parent
    }
    /**
     * The tone is sent on ACTION_DOWN only. Returning false leaves the button its normal press and
     * click handling.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {

        val id = v.id
        if (!mDisplayMap.containsKey(id)) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val c = mDisplayMap.get(id)
                processDtmf(c!!)
                return false
            }
        }
        return false
    }


    /**
     * Only D-pad centre and Enter on a focused key count, with a tone on the first down event
     * only; false is always returned, so default key handling still runs.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Handle the key event on the down action.
                val id = view.id
                if (!mDisplayMap.containsKey(id)) {
                    return false
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (event.repeatCount == 0) {
                            val c = mDisplayMap.get(id)
                            processDtmf(c!!) // Detect the tones when a key is first pressed.
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        return false
    }

    /**
     * Both hover branches run only while touch exploration is on. The hit area is the view minus
     * its padding, with strict bounds: a 100×100 view with 10 padding clicks only when 10<x<90 and
     * 10<y<90. performClick goes to onClick, where an unpressed key sends its tone.
     */
    override fun onHover(v: View, event: MotionEvent): Boolean {
        val am = v.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // When touch exploration is turned on, lifting a finger while inside the button's hover
        // target area should perform the corresponding click.
        if (am.isEnabled && am.isTouchExplorationEnabled) {
            val left = v.getPaddingLeft()
            val right = v.getWidth() - v.getPaddingRight()
            val top = v.getPaddingTop()
            val bottom = v.getHeight() - v.getPaddingBottom()
            when (event.actionMasked) {
                MotionEvent.ACTION_HOVER_ENTER -> // Lift-to-type temporarily disables double-tap activation.
                    v.setClickable(false)
                MotionEvent.ACTION_HOVER_EXIT -> {
                    val x = event.getX().toInt()
                    val y = event.getY().toInt()
                    if (x > left && x < right && y > top && y < bottom) {
                        v.performClick()
                    }
                    v.setClickable(true)
                }
            }
        }
        return false
    }


    /**
     * Runs for the key buttons and the back button; the tone branch needs an accessibility service
     * to be enabled.
     */
    override fun onClick(v: View) {
        val am = v.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        if (am.isEnabled()) {
            // With accessibility on, a click on a key that isn't pressed sends its tone.
            val id = v.getId()
            if (!v.isPressed() && mDisplayMap.containsKey(id)) {
                val c = mDisplayMap.get(id)!!
                processDtmf(c)
                sHandler.postDelayed({
                }, ACCESSIBILITY_DTMF_STOP_DELAY_MILLIS.toLong())
            }
        }

        if (v.getId() == R.id.dialpad_back) {
            val activity: FragmentActivity? = getActivity()
            activity?.onBackPressed()
        }
    }
}
