/*
 * Shows one call, looked up by the local id in its launch intent, and keeps re-rendering it while
 * registered as the call manager's UI delegate. onCreate resolves the call, builds the whole view
 * tree in code, calls showCall and asks for permissions. showCall picks either the swipe-to-answer
 * widget or the bottom sheet, starts the timer and calls refreshParticipantsView. That method
 * splits participants between a two-span top grid and a horizontal bottom strip, each backed by a
 * CallAdapter diffed with DiffCallback. Delegate callbacks replace callObject and re-render
 * through runOnUiThread, and call actions run as coroutines on an IO scope.
 */
package nexus.call.ui

import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.internal.EdgeToEdgeUtils

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlin.math.ceil
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.call.NexusCall
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.CallActionError
import nexus.call.helpers.CallMemberObject
import nexus.call.helpers.CallState
import nexus.call.helpers.CallUiDelegate
import nexus.call.helpers.ModifyActions
import nexus.call.helpers.lookupCall
import nexus.call.helpers.stopPlayingSounds
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.notifications.DeclinedNotify
import nexus.call.ui.dialpad.views.AnimUtils
import nexus.call.ui.views.ActiveCallsView
import nexus.call.ui.views.CallBottomView
import nexus.call.ui.views.CallDialPadFragment
import nexus.call.ui.views.CallTimer
import nexus.call.ui.views.ParticipantItem
import nexus.call.ui.views.RowCallParticipants
import nexus.call.ui.views.VerticalSwipeButton
import nexus.call.utils.CallAudioManager.AudioDevice
import nexus.call.utils.CallAudioManager.AudioManagerState
import nexus.call.utils.DoubleClick
import nexus.call.utils.draggable.DraggableUtils
import nexus.call.utils.draggable.DraggableView
import nexus.call.utils.getList
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.AppNavigation
import nexus.core.util.Logger

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class CallActivity : AppCompatActivity(), CallUiDelegate {
    /**
     * Assigned in onCreate from the call manager lookup, then replaced by every delegate callback
     * with the call it was given. It is lateinit, so showCall, onStop and onKeyDown check
     * isInitialized before reading it.
     */
    lateinit var callObject: NexusCall


    private val TAG = "CallActivity"

    /**
     * Request code and extra key for the add-persons result; onActivityResult reads a string array
     * list of ids under ADD_PERSONS_KEY only when the result code is RESULT_OK and the request
     * code is this one.
     */
    internal val ADD_PERSONS_CODE = 22
    internal val ADD_PERSONS_KEY = "account_id_keys"
    /**
     * Every audio/camera prompt in checkPermissions uses this code, so onRequestPermissionsResult
     * can both chain the location prompt and count the mic and camera grants.
     */
    private val AUDIO_CAMERA_PERMISSION_REQUEST = 33
    // Set while the audio/camera prompt is open, so location is asked once that prompt returns.
    private var deferLocationRequest = false

    private val DIALPAD_REQUEST_NONE = 1
    private val DIALPAD_REQUEST_SHOW = 2
    /**
     * Read and reset to DIALPAD_REQUEST_NONE in onResume; DIALPAD_REQUEST_SHOW opens the dial pad
     * there, and any other non-NONE value hides it.
     */
    private var mShowDialPadRequest = DIALPAD_REQUEST_NONE


    /**
     * Holds the most recent mute confirmation or permission alert, and onDestroy dismisses it.
     * Error alerts are kept apart in errorDialog so showDialog can test isShowing and refuse to
     * stack them.
     */
    private var dialog: AlertDialog? = null
    private var errorDialog: AlertDialog? = null
    /**
     * Holds the callUpdates subscription made in initViews; onDestroy clears it so the
     * active-calls list stops receiving updates once the activity is gone.
     */
    private val bag = CompositeDisposable()

    /**
     * Set by callError (from closeView) or callEnded (always true) just before showDialog. When
     * set, showDialog cancels the timer, and the dialog's Close button resets the flag and
     * finishes the activity.
     */
    private var closeActivity: Boolean = false
    /**
     * Coroutines launched here run on IO threads, so answer, decline, mute and modify work stays
     * off the main thread and must not touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private var timeView: TextView? = null
    /**
     * Connection time in epoch milliseconds, taken from callObject.connectedAt; 0 means not
     * connected yet, and the timer writes nothing while it is 0.
     */
    private var callStartedTimeMs: Long = 0

    private var dragView: DraggableView<CardView>? = null
    /**
     * Starts INVISIBLE and is toggled only by callLocalVideoTrack, depending on whether a local
     * track exists.
     */
    private lateinit var localVideoCard: CardView
    private var localVideoView: SurfaceViewRenderer? = null

    /**
     * Recomputed on every showCall from the member returned by callObject.findMe().
     */
    internal var isModerator = false

    private lateinit var rootView: CoordinatorLayout
    private lateinit var topContentLyt: FrameLayout
    private lateinit var topRv: RecyclerView
    private lateinit var bottomRv: RecyclerView
    /**
     * The two-span grid used by topRv; refreshParticipantsView replaces its spanSizeLookup so that
     * a single top item fills both spans.
     */
    private lateinit var gridManager: GridLayoutManager
    private var topAdapter: CallAdapter? = null
    private var bottomAdapter: CallAdapter? = null

    private var bottomView: CallBottomView? = null
    /**
     * The behavior attached to bottomView in initViews. showAnswerUI switches it between HIDDEN
     * and COLLAPSED, and onBackPressed collapses it from EXPANDED.
     */
    private var bottomBehavior: BottomSheetBehavior<View>? = null

    private var bottomSheet: SelectMenuSheet? = null

    private var incomingWidget: VerticalSwipeButton? = null
    private var mDialPadFragment: CallDialPadFragment? = null
    private lateinit var mSlideIn: Animation
    private lateinit var mSlideOut: Animation
    private var mAnimateDialPadOnShow = false
    /**
     * Caches the last keyguard flag applied, so dismissKeyguard does nothing when asked for the
     * state it already set.
     */
    private var mDismissKeyguard: Boolean = false
    private lateinit var activeCallsView: ActiveCallsView

    /**
     * Runs on each tick after showCall starts the timer with 1000. It only acts for non-conference
     * calls with a connect time. Example: connected 125000 ms ago gives 125 s, and
     * formatElapsedTime turns that into 02:05. The text goes into the state label of the first top
     * item. If the answer widget is still showing once connected, the tick also switches to the
     * normal UI.
     */
    private var mCallTimer: CallTimer = CallTimer {
        if (callStartedTimeMs > 0 && !callObject.type.isConference) {
            val duration = System.currentTimeMillis() - callStartedTimeMs
            val callTime = DateUtils.formatElapsedTime(duration / 1000)
            // This returns null when position 0 is not laid out; the nullable cast and the ?.
            // chain then skip the write for that tick.
            val holder = topRv.findViewHolderForLayoutPosition(0) as CallAdapter.ViewHolder?
            (holder?.itemView as? ParticipantItem)?.tvState?.text = callTime
            if (incomingWidget != null && incomingWidget?.visibility == VISIBLE) {
                showAnswerUI(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Records an "open" navigation entry under this class's simple name with the current time.
        AppNavigation.add(
            SetAppNavigation.Navigation(
                NCPCore.applicationName,
                pageName = javaClass.simpleName, pageAction = "open", createdAt = System.currentTimeMillis()
            )
        )

        window.navigationBarColor = -16777216
        window.statusBarColor = -14736336
        // Any exception from the Material edge-to-edge helper is only printed, and window setup
        // goes on.
        try {

            EdgeToEdgeUtils.setLightNavigationBar(window, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        showOnLockScreenAndTurnScreenOn()
        window.addFlags(
            (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        )
        // Only below API 29 does the window also get FLAG_LAYOUT_NO_LIMITS, which lets its content
        // extend under the system bars.
        if (Build.VERSION.SDK_INT < 29) window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // While this activity is in front, the hardware volume keys adjust the voice-call stream
        // instead of the media stream.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // The hierarchy is built in code: a black, keep-screen-on FrameLayout wraps the
        // CoordinatorLayout rootView, which later hosts the top list frame, the bottom sheet and
        // the answer/dial pad container.
        rootView = CoordinatorLayout(this)
        val contentView = FrameLayout(this)
        contentView.addView(rootView, ViewUtils.frameMatchMatch())
        contentView.setBackgroundColor(Color.BLACK)
        contentView.keepScreenOn = true

        setContentView(contentView)

        // The id comes from the LOCAL_CALL_ID extra set by getInstance. A missing id or a failed
        // lookup finishes the activity and returns before initViews, because every later step
        // reads the still-unassigned callObject.
        val callId = intent.getStringExtra(LOCAL_CALL_ID)
        if (callId != null) {
            NCPCore.instance.getCallKit().callManager.lookupCall(callId).let {
                val found = it.let { handled ->
                    if (handled != null) {
                        callObject = handled
                        // Becoming the uiDelegate only after a successful lookup keeps callbacks
                        // from reaching an activity that is about to finish.
                        NCPCore.instance.getCallKit().callManager.uiDelegate = this
                        true
                    } else {
                        false
                    }
                }
                if (!found) {
                    finish()
                    Log.e(TAG, "onCreate: Call not found: $callId")
                    return
                }
            }
        } else {
            Log.e(TAG, "onCreate: callId = null")
            finish()
            return
        }
        // A null connectedAt becomes 0, so the timer stays silent until showCall sees a real
        // connect time.
        callStartedTimeMs = callObject.connectedAt ?: 0
        // initViews has to run before showCall, because showCall and refreshParticipantsView use
        // the lateinit views, adapters and widgets that it creates.
        initViews()
        showCall(true)

        // True when the mic permission, or the camera (video) or MODIFY_AUDIO_SETTINGS (voice)
        // permission, is missing. These are the cases where checkPermissions on the next line is
        // expected to open a prompt, so the location request is left for
        // onRequestPermissionsResult.
        deferLocationRequest = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            this,
            if (callObject.type.isVideo()) Manifest.permission.CAMERA else Manifest.permission.MODIFY_AUDIO_SETTINGS
        ) != PackageManager.PERMISSION_GRANTED
        checkPermissions(callObject.type.isVideo())

        // Location is asked here only when no audio/camera prompt was expected and fine location
        // is not yet granted.
        if (!deferLocationRequest && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 5555
            )
        }
    }

    /**
     * From API 27 the activity methods are used; older versions get the same behaviour through the
     * window flags.
     */
    private fun showOnLockScreenAndTurnScreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        ) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            )
        }
    }

    /**
     * Builds every view in code and registers the callUpdates subscription. It is called once from
     * onCreate, after callObject has been assigned.
     */
    private fun initViews() {
        // At this point bottomView is still null, so getListHeight adds no sheet allowance: the
        // result is the display height minus the navigation bar allowance.
        val topHeight = getListHeight()
        // listLp is the same object passed to addView, so the anchorId and anchorGravity set near
        // the end of this block still reach the top frame before layout, placing it above the
        // bottom sheet.
        topContentLyt = FrameLayout(this).also { frameLayout ->
            val listLp = ViewUtils.coordinatNoDp(ViewGroup.LayoutParams.MATCH_PARENT, topHeight).also { lp ->
                rootView.addView(frameLayout, lp)
            }

            val listContent = LinearLayout(this).also {
                frameLayout.addView(it, ViewUtils.frameMatchMatch())
                it.orientation = LinearLayout.VERTICAL

                gridManager = GridLayoutManager(this, 2)
                topRv = RecyclerView(this).also { topRv ->
                    topRv.itemAnimator = FadeInAnimator().apply {
                        addDuration = 350L
                        removeDuration = 300L
                        moveDuration = 350L
                        changeDuration = 300L
                    }

                    topRv.layoutManager = gridManager
                    // A height of 0 with weight 1 lets the grid take whatever the bottom strip
                    // (wrap content) leaves in the vertical LinearLayout.
                    it.addView(
                        topRv,
                        ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    )
                }
                bottomRv = RecyclerView(this).also { bottomRv ->
                    bottomRv.layoutManager = LinearLayoutManager(
                        this, LinearLayoutManager.HORIZONTAL, false
                    )
                    // Hidden until refreshParticipantsView finds participants that do not fit in
                    // the top list.
                    bottomRv.visibility = GONE
                    it.addView(
                        bottomRv,
                        ViewUtils.linearMatchWrap()
                    )
                }
                bottomView = CallBottomView.getInstance(this).also { btView ->
                    btView.id = R.id.call_bottom_id
                    // The sheet height is the larger of 65% of the display height and 500dp.
                    // Example: on a 2000 px tall display where 500dp is 1500 px, 0.65 × 2000 =
                    // 1300, so the sheet gets 1500.
                    val max =
                        max((ViewUtils.displaySize(this).y * 0.65).toInt(), Theme.dp(500f))
                    this.rootView.addView(
                        btView, CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            max
                        ).apply {
                            behavior = BottomSheetBehavior<View>().also { btBehavior ->
                                bottomBehavior = btBehavior

                                // The peek is 190dp for isPeer2PSDN calls and 140dp otherwise;
                                // getListHeight subtracts 192dp or 142dp for the same two cases.
                                btBehavior.peekHeight = Theme.dp(
                                    if (callObject.type.isPeer2PSDN) 190f else 140f
                                )
                            }
                        }
                    )

                    listLp.anchorId = btView.id
                    listLp.anchorGravity = Gravity.TOP
                }
            }
        }

        // Card for the local camera preview, placed at the top end of the top frame with 5dp
        // margins; callLocalVideoTrack toggles its visibility.
        localVideoCard = CardView(this).apply {
            radius = Theme.dp(10f).toFloat()
            cardElevation = 0f
            visibility = View.INVISIBLE
            topContentLyt.addView(
                this,
                ViewUtils.frameParams(
                    100,
                    160,
                    Gravity.END or Gravity.TOP
                ).apply {
                    setMargins(Theme.dp(5f), Theme.dp(5f), Theme.dp(5f), Theme.dp(5f))
                }
            )
            setOnClickListener(
                DoubleClick(
                    LocalVideoDoubleClickListener()
                )
            )

            // The renderer has no addView, so the call below adds it to the card
            localVideoView = SurfaceViewRenderer(context).apply {
                // Media-overlay Z order puts this surface above other SurfaceViews in the window,
                // so the preview is not covered by participant video surfaces.
                setZOrderMediaOverlay(true)
                setEnableHardwareScaler(true)
                // The preview is mirrored only while the call reports the front camera.
                setMirror(callObject.isFrontCamera)
                // The renderer is initialised only when the call manager has a root EGL base;
                // otherwise it is added to the card uninitialised.
                NCPCore.instance.getCallKit().callManager.rootEglBase?.let {
                    init(it.eglBaseContext, null)
                }
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                addView(this, ViewUtils.frameMatchMatch())
            }

            dragView = DraggableView.Builder<CardView>(this).build()
            // The card is made draggable, animated and in STICKY_XY mode through DraggableUtils.
            dragView =
                DraggableUtils.setupDraggable(this).setAnimated(true).setStickyMode(
                    DraggableView.Mode.STICKY_XY
                ).build()

        }

        // One container with a fixed id holds both the swipe-to-answer widget and, through
        // showFragment, the dial pad fragment; it is 250dp tall and sits at the bottom of
        // rootView.
        FrameLayout(this).apply container@{
            id = R.id.call_answer_dialpad_container_id

            val answerLp = ViewUtils.coordinatNoDp(ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(250f)).apply {
                gravity = Gravity.BOTTOM
            }
            this@CallActivity.rootView.addView(this, answerLp)

            incomingWidget = VerticalSwipeButton(this@CallActivity).apply {
                visibility = View.GONE
                this@container.addView(this, ViewUtils.frameMatchMatch())
                // State 0 launches endCallAsBusy and state 1 launches answerCall on the IO scope.
                // The UI switches right away without waiting for either coroutine to finish, and
                // any other state is ignored.
                setOnStateChangeListener(object : VerticalSwipeButton.OnStateChangeListener {
                    override fun onStateChange(state: Int) {
                        when (state) {
                            0 -> {
                                scope.launch {
                                    endCallAsBusy(this@CallActivity)
                                }
                                // Declining goes through showAnswerUI(false), which also brings
                                // back and collapses the bottom sheet; answering only hides the
                                // widget and leaves the sheet to the next showCall.
                                showAnswerUI(false)
                            }

                            1 -> {
                                scope.launch {
                                    answerCall(this@CallActivity)
                                }
                                incomingWidget?.visibility = View.GONE
                            }

                            else -> {}
                        }
                    }
                })

            }
        }

        mSlideIn =
            AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom).also {
                it.interpolator = AnimUtils.EASE_IN
            }
        // The slide-out animation hides the dial pad fragment in onAnimationEnd, so the fragment
        // stays visible until the slide has finished.
        mSlideOut =
            AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom).also {
                it.interpolator = AnimUtils.EASE_OUT
                it.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        showFragment(false)
                    }

                })
            }
        // After the activity is recreated, the fragment manager may already hold a dial pad under
        // its tag; keeping a reference lets visibility checks and key forwarding reach it.
        val frag = supportFragmentManager.findFragmentByTag(
            CallDialPadFragment.TAG
        )
        if (frag != null) {
            mDialPadFragment = frag as CallDialPadFragment
        }
        // The first call adds FLAG_DISMISS_KEYGUARD, because mDismissKeyguard starts false.
        dismissKeyguard(true)

        activeCallsView = ActiveCallsView(this)
        topContentLyt.addView(activeCallsView, ViewUtils.linearMatchWrap())

        // The list is seeded with the call manager's current calls here, and the callUpdates
        // subscription below keeps it current afterwards.
        activeCallsView.showActiveCalls(
            NCPCore.instance.getCallKit().callManager.calls.getList()
        )

        timeView = TextView(this).apply {
            textSize = 16f
            setTextColor(ContextCompat.getColor(this@CallActivity, R.color.white))
        }
        // Emissions after finishing or destruction are dropped, and the rest are applied on the UI
        // thread. The empty error consumer ends the stream on error without crashing the app.
        val uo = NCPCore.instance.getCallKit()
            .callUpdates
            .subscribe({
                if (isFinishing || isDestroyed) return@subscribe
                runOnUiThread {
                    activeCallsView.showActiveCalls(it)
                }
            }, { })
        uo.addTo(bag)
    }

    /**
     * With more than two audio devices a selection sheet is shown; otherwise the button toggles
     * between speaker and earpiece. Example: earpiece plus speaker is two devices, so a tap
     * toggles; adding a Bluetooth headset makes three, so the sheet opens.
     */
    fun changeAudioDevice(btn: CompoundButton) {
        val am =
            NCPCore.instance.getCallKit().callManager.audioManager
        if (am != null && am.audioDevices.size > 2) {
            // Copying into a list fixes the order, so the position picked in the sheet indexes the
            // same device that getDeviceNames listed at that position.
            val deviceType = ArrayList(am.audioDevices)
            val names = getDeviceNames(deviceType)
            bottomSheet = SelectMenuSheet(
                this,
                getString(R.string.choose_audio_device),
                names,
            )
            bottomSheet?.showDialog { position ->
                if (am.amState != AudioManagerState.UNINITIALIZED) {
                    val device = deviceType[position]
                    setAudioImage(device, btn)
                    am.selectAudioDevice(device)
                    callObject.isSpeaker = device == AudioDevice.SPEAKER_PHONE
                }
            }
        } else {
            btn.isSelected = !btn.isSelected
            callObject.enableSpeaker(btn.isSelected)
            setAudioImage(
                if (btn.isSelected) AudioDevice.SPEAKER_PHONE else AudioDevice.EARPIECE,
                btn
            )
        }
    }

    /**
     * isSelected is cleared first, and only SPEAKER_PHONE sets it again; earpiece and speaker
     * share one drawable and differ only by selected state. A null or unlisted device leaves the
     * background as it was, but deselected.
     */
    fun setAudioImage(device: AudioDevice?, btn: CompoundButton) {
        btn.isSelected = false
        when (device) {
            AudioDevice.EARPIECE -> {
                btn.setBackgroundResource(R.drawable.btn_compound_speaker)
            }

            AudioDevice.BLUETOOTH -> {
                btn.setBackgroundResource(R.drawable.btn_compound_bluetooth)
            }

            AudioDevice.SPEAKER_PHONE -> {
                btn.setBackgroundResource(R.drawable.btn_compound_speaker)
                btn.isSelected = true
            }

            AudioDevice.WIRED_HEADSET -> {
                btn.setBackgroundResource(R.drawable.btn_compound_headest)
            }

            else -> {}
        }
    }

    /**
     * Returns one menu item per device, in input order. A device not matched below keeps the
     * R.string.none label and the default voice icon.
     */
    private fun getDeviceNames(devices: List<AudioDevice>): ArrayList<SelectMenuItem> {
        val names = ArrayList<SelectMenuItem>()
        for (device in devices) {
            var nameId = R.string.none
            var iconId: Int = R.drawable.ic_voice_on_24dp
            when (device) {
                AudioDevice.EARPIECE -> {
                    nameId = R.string.phone
                    iconId = R.drawable.ic_voice_phone_24dp
                }

                AudioDevice.SPEAKER_PHONE -> {
                    nameId = R.string.speaker_phone
                    iconId = R.drawable.ic_voice_on_24dp
                }

                AudioDevice.WIRED_HEADSET -> {
                    nameId = R.string.wired_headset
                    iconId = R.drawable.ic_headset_black_24dp
                }

                AudioDevice.BLUETOOTH -> {
                    nameId = R.string.bluetooth
                    iconId = R.drawable.ic_bluetooth_audio_black_24dp
                }

                else -> {}
            }
            names.add(SelectMenuItem(getString(nameId), iconId))
        }
        return names
    }

    /**
     * Re-renders the whole screen from callObject and does nothing when it is not yet assigned. It
     * is called with true once from onCreate, and with false from every delegate callback so that
     * the adapters are reused.
     */
    internal fun showCall(firstTime: Boolean) {
        if (::callObject.isInitialized) {
            try {

                // The answer widget appears only for incoming calls that are ringing or initiated;
                // every other case shows the bottom sheet.
                if (callObject.incoming) {
                    if (callObject.state == CallState.ringing || callObject.state == CallState.initiated) {
                        showAnswerUI(true)
                    } else {
                        showAnswerUI(false)
                    }
                } else {
                    showAnswerUI(false)
                }

                // The start time is refreshed and the timer is started on every render that has a
                // connect time, so the timer begins as soon as a connect time first appears.
                if ((callObject.connectedAt ?: 0) > 0) {
                    callStartedTimeMs = callObject.connectedAt ?: 0
                    mCallTimer.start(1000)
                }

                refreshParticipantsView(firstTime)

            // Video buttons show only for isPeer2Peer and isConference calls.
            bottomView?.videoButtons?.visibility =
                if (callObject.type.isPeer2Peer || callObject.type.isConference) VISIBLE else GONE
            // True only when findMe returns a member and that member reports isModerator().
            val localP = callObject.findMe().run { this != null && this.isModerator() }
            isModerator = localP
            // Plan information is updated only for isPeer2PSDN and isPSDN2Peer calls.
            if (callObject.type.isPeer2PSDN || callObject.type.isPSDN2Peer) {
                bottomView?.updatePlanInfo(callObject)
            }
            }catch (e:Exception){
                Logger.log(TAG + ".setData",e.toString(),true)

            }
        }
    }


    /**
     * Returns the pixel height for the top frame: display height, minus a navigation bar
     * allowance, minus the sheet allowance. An incoming ringing or initiated call gets no sheet
     * allowance, because the sheet is hidden then.
     */
    private fun getListHeight(): Int {
        var extra = 0
        if ((callObject.state == CallState.ringing || callObject.state == CallState.initiated) && callObject.incoming) {
        } else if (bottomView?.visibility == VISIBLE) {
            extra = Theme.dp(if (callObject.type.isPeer2PSDN) 192f else 142f)
        }
        // Up to API 29 a 25dp navigation bar allowance is reserved and rounded up. Example: at
        // density 2.75, 25 × 2.75 = 68.75, which becomes 69 px.
        val navBar = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            ceil((25 * resources.displayMetrics.density).toDouble()).toInt()
        } else {
            0
        }
        return ViewUtils.displaySize(this).y - navBar - extra
    }

    /**
     * Decides who appears where and either updates the existing adapters or builds new ones.
     * recreate is true from onCreate and from taps on participant items, which change the sheet's
     * visibility and so the available height.
     */
    private fun refreshParticipantsView(recreate: Boolean) {
        val incomingCall =
            callObject.incoming && (callObject.state == CallState.ringing || callObject.state == CallState.initiated)
        val pinned = callObject.participants.firstOrNull { it.isPinned }
        // Conferences that are not ringing in list every participant. Other calls show a single
        // member: the first whose account differs from the current account, or else the first
        // participant. The method returns early when there are no participants.
        val callers = if (callObject.type.isConference && !incomingCall) {
            callObject.participants
        } else {
            // The first participant that is not the current account
            var other: CallMemberObject? =
                callObject.participants.firstOrNull { it.account?.accountId != NCPCore.instance.currentAccount?.accountId }
            if (other == null) {
                other = callObject.participants.firstOrNull() ?: return
            }
            listOf(other)
        }

        try {
            var listsHeight = getListHeight()
            // The frame's height is recomputed on each refresh, since the sheet or the answer
            // widget may have appeared or disappeared since the last one.
            topContentLyt.layoutParams = ViewUtils.coordinatNoDp(
                ViewGroup.LayoutParams.MATCH_PARENT,
                listsHeight
            )
        bottomView?.tvUsersCount?.text =
            "${callers.size} ${getString(R.string.people_in_conversationn)}"


        // A pinned member fills the top area alone; otherwise the top takes at most the first four
        // callers. Example: six unpinned callers give a 2×2 grid of four and a bottom strip of
        // two.
        val topList =
            if (pinned != null) listOf(pinned) else if (callers.size > 4) callers.subList(
                0,
                4
            ) else callers
        // The bottom strip gets the callers not in the top list. With three callers and one
        // pinned, the top shows the pinned member and the strip shows the other two.
        val bottomList = callers.minus(topList.toSet())

        // Bottom items are square, a quarter of the display width. Example: 1080 px wide gives 270
        // px, less 4dp for the adapter height.
        val bottomHeight = ViewUtils.displaySize(this).x / 4

        if (bottomList.isEmpty()) {
            bottomRv.visibility = GONE
        } else {
            bottomRv.visibility = VISIBLE
            // The strip's height is taken out of the top area before the top item height is worked
            // out.
            listsHeight -= bottomHeight
        }

        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The span size follows topList.size: a lone top item spans both columns, while
                // two to four items sit one per column.
                return if (position == 0 && topList.size == 1) 2 else 1
            }
        }

        // With more than one top item, each is half the remaining height; otherwise one item takes
        // all of it, in both cases less 8dp for margins. Example: 1600 px with four items gives
        // 800 per item, less 8dp.
        val topItemHeight =
            listsHeight / (if (topList.size > 1) 2 else 1) - Theme.dp(8f)

        if (topAdapter != null && !recreate) {
            topAdapter?.height = topItemHeight
            val oldTopCount = topAdapter?.itemCount ?: 0
            val oldBottomCount = bottomAdapter?.itemCount ?: 0

            // map builds a new list on every refresh; ListAdapter skips diffing only when given
            // the same list instance.
            topAdapter?.submitList(topList.map { it.copy() })

            // A move between one top item and several changes the span and layout params of every
            // item, but the diff would only rebind changed entries, so all items are rebound.
            if ((oldTopCount > 1 && topList.size == 1) || (oldTopCount == 1 && topList.size > 1)) {
                topAdapter?.notifyDataSetChanged()
            }

            // When the bottom strip appears or disappears, the top height changes, so both
            // adapters rebind everything to pick up the new sizes.
            if ((oldBottomCount == 0 && bottomList.isNotEmpty()) || (oldBottomCount > 0 && bottomList.isEmpty())) {
                topAdapter?.notifyDataSetChanged()
                bottomAdapter?.notifyDataSetChanged()
            }

            bottomAdapter?.height = bottomHeight - Theme.dp(4f)
            bottomAdapter?.submitList(bottomList.map { it.copy() })
        } else {
            // Fresh adapters are built on first display and whenever recreate is true, which
            // resets any diff state held by the old ones.
            topRv.adapter = CallAdapter(topItemHeight, false).also {
                topAdapter = it
            }
            topAdapter?.submitList(topList.map { it.copy() })

            bottomRv.adapter =
                CallAdapter(bottomHeight - Theme.dp(4f), true).also {
                    bottomAdapter = it
                }
            bottomAdapter?.submitList(bottomList.map { it.copy() })
        }
            bottomView?.updateViewData(this)
        }catch (e:Exception){
            Logger.log(TAG + ".setData.refreshParticipantsView",e.toString(),true)
        }
    }

    /**
     * Asks for confirmation before muting. Confirming does nothing when the member's audio is
     * already muted; otherwise muteCallerAudio runs on the IO scope. The dialog is stored so
     * onDestroy can dismiss it.
     */
    internal fun muteUser(caller: CallMemberObject) {
        val alertDialog = ViewUtils.getAlertDialog(
            this,
            null,
            String.format(
                getString(R.string.mute_recipient),
                caller.account?.displayName
            )
        )
        alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.dismiss()
        }
        alertDialog.setPositiveButton(R.string.mute) { dialog, which ->
            if (caller.getAudio() == PublicCall.AudioState.muted) return@setPositiveButton
            scope.launch {
                muteCallerAudio(this@CallActivity, caller)
            }
        }
        this.dialog = alertDialog.create()
        this.dialog?.show()
    }

    /**
     * Runs only when the call has a server id; it passes the member id as the first argument of
     * modifyParticipants and null for the other four.
     */
    internal fun kickUser(item: RowCallParticipants, participant: CallMemberObject) {
        if (callObject.serverId != null)
            scope.launch {
                callObject.modifyParticipants(
                    participant.id,
                    null,
                    null,
                    null,
                    null
                )
            }
    }

    /**
     * Switches between the incoming-call widget and the bottom sheet, first closing a visible dial
     * pad without animation.
     */
    private fun showAnswerUI(showIncView: Boolean) {
        if (mDialPadFragment != null && mDialPadFragment!!.isVisible) {
            showDialPadFragment(false, false)
        }
        if (showIncView) {
            bottomBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            bottomView?.visibility = GONE
            incomingWidget?.visibility = VISIBLE
            // Posting delays the show animation until after the widget's switch to VISIBLE has
            // been handled.
            incomingWidget?.post {
                incomingWidget?.animateShow()
            }
        } else {
            bottomView?.visibility = VISIBLE
            bottomBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            incomingWidget?.visibility = GONE
            incomingWidget?.animateButton(false)
            // The widget is destroyed each time the normal UI is shown, and again in onDestroy.
            incomingWidget?.destroy()
        }
    }

    override fun onDestroy() {
        // Clearing the subscriptions and cancelling the timer come before super, so neither can
        // touch views after destruction; the dialogs are dismissed so none outlives the window.
        bag.clear()
        incomingWidget?.animateButton(false)
        incomingWidget?.destroy()
        mCallTimer.cancel()
        dialog?.dismiss()
        errorDialog?.dismiss()
        bottomSheet?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The activity closes itself as soon as the call kit reports no active call, for example
        // when returning after the call has ended.
        if (!NCPCore.instance.getCallKit().hasActiveCall()) {
            this.finish()
            return
        }
        if (mShowDialPadRequest != DIALPAD_REQUEST_NONE) {
            if (mShowDialPadRequest == DIALPAD_REQUEST_SHOW) {
                showDialPadFragment(true, mAnimateDialPadOnShow)
                mAnimateDialPadOnShow = false
            } else {
                if (mDialPadFragment != null) {
                    showDialPadFragment(false, false)
                }
            }
            mShowDialPadRequest = DIALPAD_REQUEST_NONE
        }

        // This one-shot listener removes itself on the first layout pass and then requests another
        // layout of rootView.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rootView.requestLayout()
            }
        })

        // This reverses onStop: connected calls with a local track whose own endpoint video is
        // paused get resumeVideo on the IO scope.
        if (callObject.localVideoTrack != null && callObject.connectedAt != null) {
            if (callObject.myEndpoint?.getVideo() == PublicCall.VideoState.paused) {
                scope.launch {
                    callObject.modify(ModifyActions.resumeVideo)
                }
            }
        }

    }

    override fun onStop() {
        // Leaving the screen pauses local video on connected calls that have a local track. The
        // isInitialized check covers an activity that finished before callObject was assigned.
        if (::callObject.isInitialized && callObject.localVideoTrack != null && callObject.connectedAt != null) {
            scope.launch {
                callObject.modify(ModifyActions.pauseVideo)
            }
        }
        super.onStop()
    }

    override fun onPause() {
        if (mDialPadFragment != null) {
            // The dial pad's key-up handler is called with a null event before the activity
            // pauses.
            mDialPadFragment!!.onDialerKeyUp(null)
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The location prompt deferred in onCreate is asked once the audio/camera prompt returns.
        // The flag is cleared first, so this happens only once.
        if (requestCode == AUDIO_CAMERA_PERMISSION_REQUEST && deferLocationRequest) {
            deferLocationRequest = false
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 5555
                )
            }
        }
        // The mic and camera grants are tallied as follows. audio starts at 0 and video at 1; a
        // mic grant adds 1 and a camera grant adds 2. Mic only gives 2, camera only gives 3 and
        // both give 4, so a sum of 1 means neither was granted. A cancelled request returns two
        // empty arrays, whose sizes match, and also sums to 1.
        if (requestCode == AUDIO_CAMERA_PERMISSION_REQUEST && grantResults.size == permissions.size) {
            var audio = 0
            var video = 1
            for (i in permissions.indices) {
                if (permissions[i] == Manifest.permission.RECORD_AUDIO && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    audio += 1
                    Log.d(TAG, "onRequestPermissionsResult: audio granted")
                }
                if (permissions[i] == Manifest.permission.CAMERA && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    video += 2
                    Log.d(TAG, "onRequestPermissionsResult: video granted")
                    if (callObject.type.isVideo()) {
                    }
                }
            }
            // The permission_not_granted alert is stored in dialog, so onDestroy can dismiss it.
            if (audio + video == 1) {
                val alertDialog = ViewUtils.getAlertDialog(
                    this,
                    null,
                    getString(R.string.permission_not_granted)
                )
                alertDialog.setPositiveButton(R.string.ok) { dialogInterface, i ->
                    dialogInterface.cancel()
                }
                this.dialog = alertDialog.create()
                this.dialog?.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A non-empty list of account ids picked for adding is passed, as the second argument of
        // modifyParticipants, on the IO scope; an empty or missing list does nothing.
        if (resultCode == RESULT_OK && requestCode == ADD_PERSONS_CODE && data != null) {
            data.getStringArrayListExtra(ADD_PERSONS_KEY)
                ?.let { list ->
                    if (list.isNotEmpty()) {
                        scope.launch {
                            callObject.modifyParticipants(null, list.toTypedArray(), null, null, null)
                        }
                    }
                }
        }
    }
    /**
     * A visible dial pad gets the key first, and the event stops there if the dial pad handles it.
     * KEYCODE_CALL is always consumed here.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mDialPadFragment != null && mDialPadFragment!!.isVisible) {
            if (mDialPadFragment != null && mDialPadFragment!!.onDialerKeyUp(event)) {
                return true
            }
        }

        if (keyCode == KeyEvent.KEYCODE_CALL) {
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * This also catches the dial pad that showFragment creates. executePendingTransactions
     * attaches it at once, so mDialPadFragment is already set when showDialPadFragment goes on to
     * use it.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is CallDialPadFragment) {
            mDialPadFragment = fragment
        }
    }

    /**
     * Back closes a visible dial pad with animation, then collapses an expanded sheet, and only
     * after that leaves the activity.
     */
    override fun onBackPressed() {
        if (mDialPadFragment != null && mDialPadFragment!!.isVisible) {
            showDialPadFragment(false, true)
        } else if (bottomBehavior != null && bottomBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The base context is wrapped with the locale from the app UI delegate, or "en" when there is
     * none, before super, so every resource lookup in this activity uses that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = AppUIController.delegate?.getLocale() ?: "en"
        val context = ViewUtils.changeLocale(newBase, locale)
        super.attachBaseContext(context)
    }

    /**
     * With a call assigned, volume keys stop the ringing sounds and then get default handling;
     * with none assigned, they finish the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (::callObject.isInitialized) {
                    NCPCore.instance.getCallKit().callManager.stopPlayingSounds()
                    return super.onKeyDown(keyCode, event)
                } else {
                    finish()
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Adds the dial pad fragment under its tag on first show, and shows or hides it afterwards; a
     * hide with no fragment returns early.
     */
    private fun showFragment(show: Boolean) {
        val fm = supportFragmentManager
        var dialpadFragment = fm.findFragmentByTag(CallDialPadFragment.TAG)
        if (!show && dialpadFragment == null) {
            return
        }
        val transaction = fm.beginTransaction()
        if (show) {
            if (dialpadFragment == null) {
                dialpadFragment = CallDialPadFragment()

                transaction.add(
                    R.id.call_answer_dialpad_container_id,
                    dialpadFragment,
                    CallDialPadFragment.TAG
                )
            } else {
                transaction.show(dialpadFragment)
            }
        } else {
            if (dialpadFragment != null) {
                transaction.hide(dialpadFragment)
            }
        }
        // Allowing state loss lets this run from the slide-out animation callback even after state
        // has been saved. Executing at once means the fragment's visibility is already updated
        // when the caller checks it.
        transaction.commitAllowingStateLoss()
        fm.executePendingTransactions()
    }

    /**
     * Early return cases: asked to show while already visible, or to hide while absent or already
     * hidden. An animated hide only starts mSlideOut, and the fragment is hidden when that
     * animation ends. An animated show adds or shows the fragment first, so its view exists before
     * the slide-in starts.
     */
    fun showDialPadFragment(show: Boolean, animate: Boolean) {
        if (show && mDialPadFragment != null && mDialPadFragment!!.isVisible
            || !show && mDialPadFragment == null
            || !show && mDialPadFragment != null && (mDialPadFragment?.isVisible != true)
        ) {
            return
        }

        if (!animate) {
            showFragment(show)
            // The call id is given to the fragment only when showing; hiding leaves it unchanged.
            if (show) mDialPadFragment?.callId = callObject.id
        } else {
            if (show) {
                showFragment(true)
                mDialPadFragment?.animateShowDialPad(callObject.id)
            }
            if (mDialPadFragment != null && mDialPadFragment!!.view != null) {
                val anim = if (show) mSlideIn else mSlideOut
                mDialPadFragment!!.view!!.startAnimation(anim)
            }
        }
    }

    /**
     * Adds or clears FLAG_DISMISS_KEYGUARD only when the requested state differs from the cached
     * one.
     */
    private fun dismissKeyguard(dismiss: Boolean) {
        if (mDismissKeyguard == dismiss) {
            return
        }
        mDismissKeyguard = dismiss
        if (dismiss) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }

    /**
     * In the video branch the cases are: neither permission, which requests all three and returns
     * false; camera without mic, which requests audio permissions and returns true; mic without
     * camera, which requests MODIFY_AUDIO_SETTINGS and camera and returns false; both, which
     * returns true. The voice branch requests when either audio permission is missing and returns
     * false in both cases. onCreate ignores the result.
     */
    fun checkPermissions(isVideo: Boolean): Boolean {
        if (isVideo) {
            val hasCameraPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            val hasMicPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasCameraPermission && !hasMicPermission) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.CAMERA
                    ), AUDIO_CAMERA_PERMISSION_REQUEST
                )
                return false
            } else if (hasCameraPermission && !hasMicPermission) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ),
                    AUDIO_CAMERA_PERMISSION_REQUEST
                )
            } else if (!hasCameraPermission) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.CAMERA
                    ),
                    AUDIO_CAMERA_PERMISSION_REQUEST
                )
                return false
            }
            return true
        } else {
            val mic = ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            val voice = ContextCompat.checkSelfPermission(
                this, Manifest.permission.MODIFY_AUDIO_SETTINGS
            ) == PackageManager.PERMISSION_GRANTED
            if (!mic || !voice) ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                ), AUDIO_CAMERA_PERMISSION_REQUEST
            )
            return false
        }
    }

    /**
     * CREATED, INITIATED and any state not listed all map to the "calling" text.
     */
    fun convertCallState(callState: PublicCall.ParticipantState): String {
        val state: Int =
            when (callState) {
                PublicCall.ParticipantState.CREATED,
                PublicCall.ParticipantState.INITIATED -> R.string.calling

                PublicCall.ParticipantState.CONNECTING -> R.string.connecting
                PublicCall.ParticipantState.RINGING -> R.string.ringing
                PublicCall.ParticipantState.CONNECTED -> R.string.connected
                PublicCall.ParticipantState.ONHOLD -> R.string.holding
                PublicCall.ParticipantState.ENDED -> R.string.ended
                else -> R.string.calling
            }
        return getString(state)
    }

    /**
     * Adapter for both lists. Its bottomView flag picks square strip items, not the activity's
     * sheet, so bind refers to the sheet through this@CallActivity. count records the size of the
     * latest submitted list, and onBindViewHolder reads it.
     */
    private inner class CallAdapter(var height: Int, val bottomView: Boolean = false, var count: Int = 0) :
        ListAdapter<CallMemberObject, CallAdapter.ViewHolder>(DiffCallback) {

        /**
         * count is set before super.submitList, so binds caused by this submission already see the
         * new size.
         */
        override fun submitList(list: List<CallMemberObject>?) {
            count = list?.size ?: 0
            super.submitList(list)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                ParticipantItem(this@CallActivity, bottomView)
            )
        }

        /**
         * Strip items are height×height squares. A single top item fills its parent, and two or
         * more are full width at the given height. Every item has 4dp margins on each side.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val call = getItem(position)
            holder.bind(call)
            holder.view.let { view ->
                val lp = (if (bottomView)
                    ViewUtils.linearParams(height, height, 0f)
                else {
                    if (count == 1) ViewUtils.linearMatchMatch()
                    else ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0f)
                }).apply {
                    setMargins(
                        Theme.dp(4f),
                        Theme.dp(4f),
                        Theme.dp(4f),
                        Theme.dp(4f)
                    )
                }
                view.layoutParams = lp
            }
        }

        /**
         * Wraps one ParticipantItem and remembers the member id from its last bind.
         */
        inner class ViewHolder(val view: ParticipantItem) : RecyclerView.ViewHolder(view) {

            var memberId: String? = null

            fun bind(participant: CallMemberObject) {
                memberId = participant.id
                // Once the call is connected, tapping a participant toggles the bottom sheet and
                // rebuilds the lists, so that getListHeight recalculates the free height with or
                // without the sheet.
                view.showData(callObject, participant) {
                    if (callObject.connectedAt != null) {
                        if (this@CallActivity.bottomView?.visibility == VISIBLE) {
                            this@CallActivity.bottomView?.visibility = GONE
                        } else {
                            this@CallActivity.bottomView?.visibility = VISIBLE
                        }

                        refreshParticipantsView(true)
                    }
                }
            }
        }

    }

    /**
     * Members count as the same item when their ids match. The content check also compares name,
     * avatar, pin, mute flags, state, number and video track id, so switching a member's track
     * rebinds that item.
     */
    private object DiffCallback :
        DiffUtil.ItemCallback<CallMemberObject>() {
        override fun areItemsTheSame(
            oldItem: CallMemberObject,
            newItem: CallMemberObject
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: CallMemberObject,
            newItem: CallMemberObject
        ): Boolean {
            return oldItem.id == newItem.id &&
                    oldItem.state == newItem.state &&
                    oldItem.account?.accountId == newItem.account?.accountId &&
                    oldItem.account?.displayName == newItem.account?.displayName &&
                    oldItem.account?.displayAvatar == newItem.account?.displayAvatar &&
                    oldItem.state == newItem.state &&
                    oldItem.isPinned == newItem.isPinned &&
                    oldItem.isAudioMuted == newItem.isAudioMuted &&
                    oldItem.isVideoMuted == newItem.isVideoMuted &&
                    oldItem.videoTrack?.id() == newItem.videoTrack?.id() &&
                    oldItem.number == newItem.number
        }
    }

    /**
     * Maps each known error to a message. Errors not listed, including null, show nothing and only
     * finish when closeView is set. The flag and dialog changes run on the UI thread.
     */
    override fun callError(call: NexusCall, error: CallActionError?, closeView: Boolean) {
        val errorId = when (error) {
            CallActionError.notSupportedCallType -> R.string.network_error
            CallActionError.permissionForMic -> R.string.you_havnt_permission
            CallActionError.permissionForVideo -> R.string.you_havnt_permission
            CallActionError.networkTimeout -> R.string.network_error
            CallActionError.serverError -> R.string.server_internal_error
            CallActionError.webrtcError -> R.string.server_internal_error
            CallActionError.webrtcConnectionFailed -> R.string.server_internal_error
            CallActionError.callIdNotFound -> R.string.call_not_avialable
            CallActionError.endpointNotFound -> R.string.network_error
            CallActionError.unauthorizedAccessToCall -> R.string.server_internal_error
            CallActionError.callAlreadyEnded -> R.string.call_already_ended
            CallActionError.callAlreadyAnswered -> R.string.call_already_connected
            CallActionError.maxConnectedUsers -> R.string.conf_max_users_error

            CallActionError.muteParticipantPermission -> R.string.you_havnt_permission
            CallActionError.addParticipantPermission -> R.string.you_havnt_permission
            CallActionError.kickParticipantPermission -> R.string.you_havnt_permission
            CallActionError.privacyNotAllowed -> R.string.network_error
            CallActionError.kickedByModerator -> R.string.you_kicked

            CallActionError.noAnswer -> R.string.no_answer
            CallActionError.notRoute -> R.string.call_not_route
            CallActionError.insufficientFunds -> R.string.call_insufficient_funds
            CallActionError.routeServiceUnavailable -> R.string.server_internal_error
            CallActionError.routeServerInternalError -> R.string.server_internal_error

            CallActionError.noDIDNumberRegistered -> R.string.no_did_number
            CallActionError.documentsNotYetApproved -> R.string.documents_not_yet_approved
            CallActionError.documentsNotProvided -> R.string.documents_not_provided
            CallActionError.documentsRejected -> R.string.documents_rejected

            CallActionError.channelReqError -> R.string.call_already_connected

            CallActionError.noActivePlanForDestination -> R.string.no_active_billing_plan
            CallActionError.noRouteForThisPlan -> R.string.call_not_route

            CallActionError.mediaNegotiateError -> R.string.server_internal_error

            else -> null
        }
        runOnUiThread {
            if (errorId != null) {
                closeActivity = closeView
                showDialog(getString(R.string.error), getString(errorId))
            } else {
                if (closeView) this@CallActivity.finish()
            }
        }
    }

    /**
     * Refuses to show while finishing or destroyed, and drops a new error while one is already
     * showing. The dialog cannot be cancelled, so only Close dismisses it, and Close finishes the
     * activity when closeActivity is still set.
     */
    private fun showDialog(title: String, message: String) {
        if (isFinishing || isDestroyed) return
        if (errorDialog?.isShowing == true) {
            return
        }

        if (closeActivity) {
            mCallTimer.cancel()
        }
        ViewUtils.getAlertDialog(this, title, message).also {
            it.setCancelable(false)
            it.setNegativeButton(R.string.close) { dialog, which ->
                dialog.dismiss()
                if (closeActivity) {
                    closeActivity = false
                    finish()
                }
            }
            errorDialog = it.create()
            errorDialog?.show()
        }
    }

    /**
     * State changes replace the call and re-render it on the UI thread, reusing the existing
     * adapters.
     */
    override fun callStateChanged(call: NexusCall) {
        callObject = call
        runOnUiThread {
            showCall(false)
        }
    }

    override fun callParticipantsUpdate(
        call: NexusCall,
        participants: ArrayList<CallMemberObject>
    ) {
        callObject = call
        runOnUiThread {
            showCall(false)
        }
    }

    override fun callParticipantsEvent(call: NexusCall, events: List<CallMemberObject>) {
        callObject = call
        runOnUiThread {
            showCall(false)
        }
    }

    /**
     * Local preview is handled only for non-conference calls. A track routes localRender into
     * localVideoView and shows the card; null clears the render target and hides the card.
     */
    override fun callLocalVideoTrack(call: NexusCall, track: VideoTrack?) {
        callObject = call
        if (!call.type.isConference) {
            runOnUiThread {
                if (track != null) {
                    callObject.localRender?.setTarget(localVideoView)
                    track.addSink(callObject.localRender)
                    localVideoCard.visibility = View.VISIBLE
                } else {
                    callObject.localRender?.setTarget(null)
                    localVideoCard.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * A remote track change only re-renders; the participant items pick up the track through the
     * diff, which compares video track ids.
     */
    override fun callRemoteVideoTrack(
        call: NexusCall,
        added: VideoTrack?,
        removed: VideoTrack?,
        endpoint: CallMemberObject,
    ) {
        callObject = call
        runOnUiThread {
            showCall(false)
        }
    }

    /**
     * A call without a server id closes at once. Otherwise the end reason chooses a message, and a
     * decline reason overrides it. Example: an outgoing call ended busy gives R.string.decline,
     * but if the decline reason is also busy the text becomes number_busy. Busy endings of
     * incoming calls, and reasons not listed, close without any dialog.
     */
    override fun callEnded(
        call: NexusCall,
        endpointId: String,
        endReason: ByeNotify.DisconnectReason?,
        declineReason: DeclinedNotify.DeclineReason?
    ) {
        runOnUiThread {
            if (call.serverId == null) {
                finish()
            } else {
                var messageId: Int? = null
                when (endReason) {
                    ByeNotify.DisconnectReason.answeredElsewhere -> {
                        messageId = R.string.answered_some_where
                    }

                    ByeNotify.DisconnectReason.busy -> {
                        if (!call.incoming) messageId = R.string.decline
                    }

                    ByeNotify.DisconnectReason.noAnswer -> {
                        messageId = R.string.no_answer
                    }

                    ByeNotify.DisconnectReason.billingRejected -> {
                        messageId = R.string.no_active_billing_plan
                    }

                    ByeNotify.DisconnectReason.unknown -> {
                        messageId = R.string.server_internal_error
                    }

                    else -> {}
                }

                when (declineReason) {
                    DeclinedNotify.DeclineReason.answeredElsewhere -> {
                        messageId = R.string.number_busy
                    }

                    DeclinedNotify.DeclineReason.busy -> {
                        messageId = R.string.number_busy
                    }

                    else -> {}
                }

                // Any message is shown in a blocking error dialog that finishes the activity when
                // closed.
                if (messageId != null) {
                    closeActivity = true
                    showDialog(getString(R.string.error), getString(messageId))
                } else {
                    finish()
                }
            }
        }
    }

    override fun callChanged(call: NexusCall) {
        callObject = call
        runOnUiThread {
            showCall(false)
        }
    }

    /**
     * Volume keys stop the ringing sounds on incoming calls and report the event as unhandled,
     * without passing it to super; all other keys get default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (callObject.incoming) {
                    NCPCore.instance.getCallKit().callManager.stopPlayingSounds()
                }
                return false
            }

            else -> return super.dispatchKeyEvent(event)
        }
    }

    companion object {

        const val LOCAL_CALL_ID = "LOCAL_CALL_ID"

        /**
         * Runs when the companion is first loaded, before any instance is created, so vector
         * drawables from resources work through AppCompat.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        @JvmStatic
        fun getInstance(
            context: Context,
            localCallId: String
        ) {
            val intent = Intent(context, CallActivity::class.java)
            intent.putExtra(LOCAL_CALL_ID, localCallId)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

            val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle()
            } else {
                Bundle()
            }

            context.startActivity(intent, options)
        }
    }
}
