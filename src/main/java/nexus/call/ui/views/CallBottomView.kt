/*
 * Builds the bottom panel of an in-call screen. It holds a head area with a grab line, an optional
 * plan row and keypad/mute/speaker/end buttons, then a row of video controls, an optional chat
 * row, and a scrollable participant list. Every read of call state goes through the activity's
 * current callObject, and button taps launch suspend call changes (modify, end, switchCamera) on
 * the call manager's coroutine scope. updateViewData rebuilds the participant list and re-syncs
 * the video and speaker indicators from the call. updatePlanInfo and loadLogo fetch the plan name,
 * number and icon off the main thread and apply them on the UI thread only while the activity is
 * not destroyed.
 */
package nexus.call.ui.views

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.call.NexusCall
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.CallState
import nexus.call.helpers.ModifyActions
import nexus.call.helpers.switchCamera
import nexus.call.methods.notifications.ByeNotify
import nexus.call.ui.CallActivity
import nexus.core.NCPCore
import nexus.core.controllers.getFile
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.formattedAmount

/**
 * A vertical LinearLayout built entirely in code. The CallActivity supplies the call object,
 * permission checks, the dial pad, audio device switching, state labels and the moderator actions
 * used by the rows.
 */
class CallBottomView(var activity : CallActivity) : LinearLayout(activity) {

    /**
     * This getter re-reads activity.callObject on every access, so click handlers and updates act
     * on whatever call the activity holds at that moment, not on a copy taken at construction.
     */
    private val callObject get() = activity.callObject
    private lateinit var disableVideoBtn : LinearLayout
    private lateinit var disableVideoTv : TextView
    private lateinit var disableVideoIcon : ImageView
    private lateinit var muteBtn : CompoundButton
    private lateinit var speakerBtn : CompoundButton
    /**
     * Not private, so other code may set its text; this file only creates and styles it and never
     * sets any text.
     */
    lateinit var tvUsersCount : TextView
    private lateinit var priceTv : TextView
    private lateinit var priceUnitTv : TextView
    lateinit var numberTv : TextView
    internal lateinit var planNameTv : TextView
    internal lateinit var planIcon : ImageView
    private lateinit var membersLyt : LinearLayout
    /**
     * The video controls row. It is always added in init, and this file never changes its
     * visibility.
     */
    lateinit var videoButtons : LinearLayout

    init {
        // Peer-to-PSDN calls show the 50dp plan row, so the head grows from 140dp to 190dp; every
        // other type keeps 140dp with the plan row GONE.
        val headHeight = if(callObject.type.isPeer2PSDN) 140f + 50f else 140f
        val dp10 = Theme.dp(10f)
        val dp5 = Theme.dp(5f)
        val dp2 = Theme.dp(2f)
        background = ViewUtils.getRect(0xFA292929.toInt(), Theme.dp(15f), Theme.dp(15f), 0,0)
        orientation = VERTICAL

        val headLyt = LinearLayout(activity)
        headLyt.orientation = VERTICAL
        // The width -1 matches the parent, and the height is fixed, so the grab line, the plan row
        // and the button row must all fit inside headHeight.
        addView(headLyt, -1, Theme.dp(headHeight))

        val line = View(activity)
        // A 40dp by 5dp grey bar, centred with 10dp margins above and below.
        line.background = ViewUtils.getRect(0xFF949494.toInt(), dp5)
        headLyt.addView(
            line,
            ViewUtils.linearParams(
                Theme.dp(40f),
                dp5, 0f
            ).apply {
                setMargins(0, dp10, 0, dp10)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )


        val planLyt = LinearLayout(activity)
        planLyt.orientation = HORIZONTAL
        planLyt.gravity = Gravity.CENTER_VERTICAL
        planLyt.setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)
        headLyt.addView(planLyt, ViewUtils.linearParams(-1, Theme.dp(50f), 0f))

        planIcon = ImageView(activity)
        planIcon.setImageResource(R.drawable.ic_avatar)
        planLyt.addView(planIcon, ViewUtils.linearParams(40, 40))

        val nameLyt = LinearLayout(activity)
        nameLyt.orientation = VERTICAL
        nameLyt.gravity = Gravity.CENTER_VERTICAL
        nameLyt.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        // A zero width with weight 1 lets the name column take all the leftover width, which
        // pushes the price column to the right edge of the row.
        planLyt.addView(nameLyt, ViewUtils.linearParams(0, -2, 1f))

        planNameTv = TextView(activity)
        planNameTv.setTextColor(-1)
        planNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        planNameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        // The application name is shown until getPlanInfo delivers a plan name.
        planNameTv.text = NCPCore.applicationName
        planNameTv.isSingleLine = true
        planNameTv.ellipsize = TextUtils.TruncateAt.END
        nameLyt.addView(planNameTv, ViewUtils.linearMatchWrap())

        numberTv = TextView(activity)
        numberTv.setTextColor(Theme.getColor("key_greyColor"))
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        numberTv.setTypeface(Theme.font_2)
        numberTv.isSingleLine = true
        // Stays hidden until plan info returns a non-null number.
        numberTv.visibility = GONE
        numberTv.ellipsize = TextUtils.TruncateAt.END
        nameLyt.addView(numberTv, ViewUtils.linearMatchWrap())

        val priceLyt = LinearLayout(activity)
        priceLyt.orientation = VERTICAL
        priceLyt.gravity = Gravity.CENTER
        planLyt.addView(priceLyt, ViewUtils.linearWrapWrap())

        priceTv = TextView(activity)
        priceTv.setTextColor(Theme.getColor("key_primaryColor"))
        priceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        priceTv.setTypeface(Theme.font_2, Typeface.BOLD)
        // Price and unit start empty and are filled only when updatePlanInfo finds a rate or a
        // package amount.
        priceTv.text = ""
        priceTv.isSingleLine = true
        priceLyt.addView(priceTv, ViewUtils.linearWrapWrap())

        priceUnitTv = TextView(activity)
        priceUnitTv.setTextColor(Theme.getColor("key_greyColor"))
        priceUnitTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        priceUnitTv.setTypeface(Theme.font_2, Typeface.BOLD)
        priceUnitTv.text = ""
        priceUnitTv.isSingleLine = true
        priceLyt.addView(priceUnitTv, ViewUtils.linearWrapWrap())

        // Only peer-to-PSDN calls fetch and show plan info here. This matches the extra 50dp added
        // to headHeight above.
        if(callObject.type.isPeer2PSDN) {
            updatePlanInfo(callObject)
            planLyt.visibility = VISIBLE
        }else planLyt.visibility = GONE


        val buttonLyts = LinearLayout(activity)
        buttonLyts.orientation = HORIZONTAL
        buttonLyts.gravity = Gravity.CENTER
        headLyt.addView(buttonLyts, ViewUtils.linearMatchMatch())

        // All three toggles share the InCallCompoundButton style, and each gets its own compound
        // drawable below. The code tracks their state through isSelected, not through the toggle's
        // checked flag.
        val dialPadBtn = ToggleButton(activity, null, R.style.InCallCompoundButton)
        muteBtn = ToggleButton(activity, null, R.style.InCallCompoundButton)
        speakerBtn = ToggleButton(activity, null, R.style.InCallCompoundButton)

        val tvDial = TextView(activity)
        tvDial.setPadding(dp2,dp2,dp2,0)
        tvDial.setTextColor(-1)
        tvDial.isSingleLine = true
        tvDial.setText(R.string.keypad)
        tvDial.gravity = Gravity.CENTER
        val tvMute = TextView(activity)
        tvMute.setPadding(dp2,dp2,dp2,0)
        tvMute.setTextColor(-1)
        tvMute.isSingleLine = true
        tvMute.ellipsize = TextUtils.TruncateAt.MIDDLE
        tvMute.text = context.getString(R.string.call_mute).lowercase()
        tvMute.gravity = Gravity.CENTER
        val tvSpeak = TextView(activity)
        tvSpeak.setPadding(dp2,dp2,dp2,0)
        tvSpeak.setTextColor(-1)
        tvSpeak.isSingleLine = true
        tvSpeak.ellipsize = TextUtils.TruncateAt.MIDDLE
        tvSpeak.setText(R.string.call_speaker)
        tvSpeak.gravity = Gravity.CENTER
        val tvEnd = TextView(activity)
        tvEnd.setPadding(dp2,dp2,dp2,0)
        tvEnd.setTextColor(-1)
        tvEnd.isSingleLine = true
        tvEnd.ellipsize = TextUtils.TruncateAt.MIDDLE
        tvEnd.setText(R.string.call_end)
        tvEnd.gravity = Gravity.CENTER

        dialPadBtn.setBackgroundResource(R.drawable.btn_compound_dialpad)
        speakerBtn.setBackgroundResource(R.drawable.btn_compound_speaker)
        muteBtn.setBackgroundResource(R.drawable.btn_compound_audio_mute)

        dialPadBtn.setChecked(false)
        // The keypad is usable only when one side of the call is PSDN, whichever direction the
        // call goes.
        dialPadBtn.setEnabled(callObject.type.isPeer2PSDN || callObject.type.isPSDN2Peer)
        // Selected means muted, so a call with local audio disabled starts with the mute button
        // selected.
        muteBtn.isSelected = !callObject.isLocalAudioEnabled
        // The activity picks the speaker icon from the currently selected audio device. The
        // audioManager can be null, and then null is passed through.
        activity.setAudioImage(NCPCore.getInstance().getCallKit().callManager.audioManager?.selectedAudioDevice, speakerBtn)
        speakerBtn.isSelected = callObject.isSpeaker

        val dialLyt = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = VERTICAL
            addView(dialPadBtn, ViewUtils.linearParams(60, 60))
            addView(tvDial, ViewUtils.linearMatchWrap())
        }
        buttonLyts.addView(dialLyt, ViewUtils.linearParams(0, -2, 1f))

        val muteLyt = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = VERTICAL
            addView(muteBtn, ViewUtils.linearParams(60, 60))
            addView(tvMute, ViewUtils.linearMatchWrap())
        }
        buttonLyts.addView(muteLyt, ViewUtils.linearParams(0, -2, 1f))

        val speakLyt = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = VERTICAL
            addView(speakerBtn, ViewUtils.linearParams(60, 60))
            addView(tvSpeak, ViewUtils.linearMatchWrap())
        }
        buttonLyts.addView(speakLyt, ViewUtils.linearParams(0, -2, 1f))

        dialPadBtn.setOnClickListener {
            // This re-checks the call type at tap time before opening the dial pad, with both
            // flags passed as true.
            if (callObject.type.isPeer2PSDN || callObject.type.isPSDN2Peer) {
                activity.showDialPadFragment(true, true)
            }
        }
        muteBtn.setOnClickListener {
            // The new selected value is the inverse of the current one, and selected means muted.
            // For example, unmuted (false) becomes true and sends ModifyActions.mute. The UI flips
            // right away, before modify completes.
            val audio = !muteBtn.isSelected
            muteBtn.isSelected = audio

            // The suspend modify runs on the call manager's scope rather than on a scope tied to
            // this view.
            NCPCore.getInstance().getCallKit().callManager.scope.launch {
                callObject.modify(if(audio) ModifyActions.mute else ModifyActions.unMute)
            }
        }
        speakerBtn.setOnClickListener {
            activity.changeAudioDevice(speakerBtn)
        }
        // endLyt adds itself to buttonLyts inside apply, which makes it the fourth and rightmost
        // column after dial, mute and speaker.
        val endLyt = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = VERTICAL
            buttonLyts.addView(this@apply, ViewUtils.linearParams(0, -2, 1f))
        }
        val endCallLyt = FrameLayout(activity).apply {
            endLyt.addView(this@apply, ViewUtils.linearParams(60, 60))
        }
        // The end button's 60x60 frame is added first, so the label sits below it.
        endLyt.addView(tvEnd, ViewUtils.linearMatchWrap())
        val endCallBtn = ImageView(activity)
        endCallLyt.addView(endCallBtn, ViewUtils.frameMatchMatch())
        endCallBtn.setImageResource(R.drawable.ic_decline_btn)
        endCallBtn.setOnClickListener {
            NCPCore.getInstance().getCallKit().callManager.scope.launch {
                // Ending from this button always uses the normal disconnect reason.
                callObject.end(ByeNotify.DisconnectReason.normal)
            }
        }

        videoButtons = LinearLayout(activity)
        videoButtons.orientation = HORIZONTAL
        videoButtons.gravity = Gravity.CENTER
        addView(videoButtons, ViewUtils.linearMatchWrap())

        val disableVideoLyt = LinearLayout(activity)
        disableVideoLyt.gravity = Gravity.CENTER
        videoButtons.addView(disableVideoLyt, ViewUtils.linearParams(0, -2, 1f))

        // A local video track means the camera is on. This value is read only once, to set the
        // starting look of the video buttons.
        val videoEnabled = callObject.localVideoTrack != null
        val switchCameraLyt = LinearLayout(activity)
        switchCameraLyt.gravity = Gravity.CENTER
        videoButtons.addView(switchCameraLyt, ViewUtils.linearParams(0, -2, 1f))
        // This flag is set on the outer layout, but the click listener sits on the inner
        // switchVideoBtn, which does its own track check.
        switchCameraLyt.isEnabled = videoEnabled


        disableVideoBtn = LinearLayout(activity)
        disableVideoLyt.addView(disableVideoBtn, ViewUtils.linearParams(160, 42))
        disableVideoBtn.orientation = HORIZONTAL
        disableVideoBtn.gravity = Gravity.CENTER
        disableVideoBtn.setPadding(dp5,0,dp5,0)
        disableVideoBtn.setBackgroundResource(R.drawable.call_switch_bg)
        disableVideoIcon = ImageView(activity)
        disableVideoBtn.addView(disableVideoIcon, ViewUtils.linearParams(26, 26))
        disableVideoIcon.setImageResource(R.drawable.ic_mute_video)
        // A white icon and text mean video is on and black means off. The button is marked
        // selected when video is off, the same mapping enableVideo uses.
        disableVideoIcon.setColorFilter(if (videoEnabled) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        disableVideoBtn.isSelected = !videoEnabled
        disableVideoTv = TextView(activity)
        disableVideoTv.text = context.getString(R.string.camera).lowercase()
        disableVideoBtn.addView(disableVideoTv, ViewUtils.linearWrapWrap())
        disableVideoTv.isSingleLine = true
        disableVideoTv.setPadding(Theme.dp(7f), 0, 0,0)
        disableVideoTv.setTypeface(Theme.font_2)
        disableVideoTv.setTextColor(if (videoEnabled) 0xFFFFFFFF.toInt() else  0xFF000000.toInt())
        // Taps do nothing until the call has a serverId. With a track present, the tap removes
        // video and shows it off. Without one, video is added only if the call is active and
        // permissions pass. An inactive call shows a toast and stays off.
        disableVideoBtn.setOnClickListener {
            if (callObject.serverId == null) {
                return@setOnClickListener
            }
            var enable = callObject.localVideoTrack != null
            if (enable) {
                enable = false

                // removeVideo is launched without waiting, and the UI is switched to off at once
                // through enableVideo below.
                NCPCore.getInstance().getCallKit().callManager.scope.launch {
                    callObject.modify(ModifyActions.removeVideo)
                }
            } else {
                if (callObject.state == CallState.active) {
                    // If permission is refused, enable stays false and the button keeps showing
                    // video off.
                    if (activity.checkPermissions(true)) {
                        NCPCore.getInstance().getCallKit().callManager.scope.launch {
                            callObject.modify(ModifyActions.addVideo)
                        }

                        enable = true
                        // Turning video on also routes audio to the speaker if it was not already
                        // selected. Since selected was false here, the toggle sets it to true and
                        // enableSpeaker(true) matches it.
                        if (!speakerBtn.isSelected) {
                            speakerBtn.isSelected = !speakerBtn.isSelected
                            callObject.enableSpeaker(true)
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.call_not_connected_yet,Toast.LENGTH_SHORT).show()
                }
            }
            // The UI state is set from the value chosen above, not from the call. updateViewData
            // later re-syncs it from localVideoTrack.
            enableVideo(enable)
        }

        val switchVideoBtn = LinearLayout(activity)
        switchCameraLyt.addView(switchVideoBtn, ViewUtils.linearParams(160, 42))
        switchVideoBtn.orientation = HORIZONTAL
        switchVideoBtn.gravity = Gravity.CENTER
        switchVideoBtn.setPadding(dp5,0,dp5,0)
        switchVideoBtn.setBackgroundResource(R.drawable.call_switch_bg)
        val switchIcon = ImageView(activity)
        switchVideoBtn.addView(switchIcon, ViewUtils.linearParams(26, 26))
        switchIcon.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_IN)
        switchIcon.setImageResource(R.drawable.switch_cam_on)
        val tvSwitch = TextView(activity)
        switchVideoBtn.addView(tvSwitch, ViewUtils.linearWrapWrap())
        tvSwitch.setPadding(Theme.dp(7f), 0, 0,0)
        tvSwitch.isSingleLine = true
        tvSwitch.setTypeface(Theme.font_2)
        tvSwitch.text = context.getString(R.string.flip)
        tvSwitch.setTextColor(-1)
        switchVideoBtn.setOnClickListener {
            // Flipping is possible only while a local video track exists; otherwise the tap is
            // ignored.
            if (callObject.localVideoTrack != null) {
                NCPCore.getInstance().getCallKit().callManager.scope.launch {
                    NCPCore.getInstance().getCallKit().callManager.switchCamera(callObject)
                }
            }
        }

        val dv1 = View(activity)
        addView(dv1, ViewUtils.linearParams(-1, 1, 0f).apply {
            setMargins(0, dp10, 0, 0)
        })
        dv1.setBackgroundColor(0xFF474747.toInt())

        val chatLyt = LinearLayout(activity).apply {
            // The chat row exists only when the call has a channel id. Its visibility is decided
            // once, at construction.
            visibility = if(callObject.type.callChannelId != null) VISIBLE else GONE
            setPadding(Theme.dp(20f), dp5, Theme.dp(20f), dp5)
            this@CallBottomView.addView(this@apply, ViewUtils.linearMatchWrap())
        }
        chatLyt.orientation = HORIZONTAL
        chatLyt.gravity = Gravity.CENTER_VERTICAL

        tvUsersCount = TextView(activity)
        tvUsersCount.setPadding(0, 0, dp10, 0)
        tvUsersCount.isSingleLine = true
        tvUsersCount.setTypeface(Theme.font_2)
        tvUsersCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvUsersCount.setTextColor(0xFFFFFFFF.toInt())
        // The count text takes all width left over by the 30x30 chat button on the right.
        chatLyt.addView(tvUsersCount, ViewUtils.linearParams(0, -2, 1f))

        val chatBtnLyt = FrameLayout(activity).apply {
            background = ViewUtils.getCircle(0xFF404144.toInt())
            chatLyt.addView(this@apply, ViewUtils.linearParams(30, 30))
        }
        val chatBtn = ImageView(activity).apply {
            chatBtnLyt.addView(this@apply, ViewUtils.frameMatchMatch())
            setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_IN)
            setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
            isClickable =true
            val padding = Theme.dp(5f)
            setPadding(padding, padding, padding, padding)
            setImageResource(R.drawable.ic_chat)
            setOnClickListener {
                // The channel id is checked again at tap time, and if the manager's delegate is
                // null the tap does nothing.
                if(callObject.type.callChannelId != null) {
                    NCPCore.getInstance().getCallKit().callManager.delegate?.openChannel(activity,callObject.type.callChannelId!!)
                }
            }
        }

        val dv2 = View(activity)
        dv2.setBackgroundColor(0xFF474747.toInt())
        addView(dv2, ViewUtils.linearParams(-1, 1, 0f))

        val membersScroll = ScrollView(activity)
        addView(membersScroll, ViewUtils.linearMatchWrap())
        membersLyt = LinearLayout(activity)
        membersScroll.addView(membersLyt, ViewUtils.scrollMatchWrap())

        // requestDisallowInterceptTouchEvent propagates to every ancestor, so drags that start in
        // the list stay with the ScrollView instead of an enclosing container. Returning false
        // leaves normal handling, such as row clicks, unchanged.
        membersLyt.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }

        membersLyt.orientation = VERTICAL
    }

    /**
     * Only updates the look of the camera toggle: enable true gives white text and icon and an
     * unselected button; false gives black and selected.
     */
    private fun enableVideo(enable: Boolean) {
        disableVideoTv.setTextColor(if (enable) 0xFFFFFFFF.toInt() else  0xFF000000.toInt())
        disableVideoIcon.setColorFilter(if (enable) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        disableVideoBtn.isSelected = !enable
    }

    /**
     * This method launches on Main, so it can be called from any thread. It clears membersLyt and
     * rebuilds everything, so repeated calls never stack rows. The activity parameter shadows the
     * property, and the rows' moderator actions and the add-members delegate call use the passed
     * instance. Any exception is logged and can leave the list partly built.
     */
    fun updateViewData(activity: CallActivity) {
        CoroutineScope(Dispatchers.Main).launch {
            membersLyt.removeAllViews()
            try {
                // Re-syncs the camera toggle and speaker selection from the call, correcting any
                // optimistic UI state set by the click handlers.
                enableVideo(callObject.localVideoTrack != null)
                speakerBtn.isSelected = callObject.isSpeaker
                // Only conference calls get the add members row at the top of the list.
                if(callObject.type.isConference) {
                    val addLyt = LinearLayout(context).apply {
                        setPadding(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
                        membersLyt.addView(this@apply, ViewUtils.linearMatchWrap())
                        orientation = HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setBackgroundResource(ViewUtils.selectableResId(context))
                        isClickable = true
                        setOnClickListener {
                            if (callObject.type.callChannelId != null) {
                                // These are the account ids of the current participants, and
                                // participants without an account are skipped. They go to the
                                // delegate as existsAccountIds, and the result is routed back to
                                // the activity through its ADD_PERSONS_CODE and ADD_PERSONS_KEY.
                                val existIds: ArrayList<String> =
                                    callObject.participants.mapNotNullTo(arrayListOf()) { participant -> participant.account?.accountId }
                                        .toCollection(arrayListOf())
                                NCPCore.getInstance().getCallKit().callManager.delegate?.selectNewParticipants(
                                    activity = activity,
                                    channelId = callObject.type.callChannelId!!,
                                    existsAccountIds = existIds,
                                    resultCode = activity.ADD_PERSONS_CODE,
                                    resultKey = activity.ADD_PERSONS_KEY
                                )
                            }
                        }
                    }
                    val addPartLyt = FrameLayout(context).apply {
                        background = ViewUtils.getCircle(0xFFFFFFFF.toInt())
                        addLyt.addView(this@apply, ViewUtils.linearParams(23, 23))
                    }
                    val addPartBtn = ImageView(context).apply {
                        addPartLyt.addView(this@apply, ViewUtils.frameMatchMatch())
                        setPadding(Theme.dp(3f), 0, Theme.dp(3f), 0)
                        setColorFilter(0xFF000000.toInt(), PorterDuff.Mode.SRC_IN)
                        setBackgroundResource(ViewUtils.selectableBorderlessId(context))
                        setImageResource(R.drawable.ic_add)
                    }

                    val addTv = TextView(context).apply {
                        addLyt.addView(this@apply, ViewUtils.linearParams(0, -2, 1f))
                        setPadding(Theme.dp(10f),0,0,0)
                        isSingleLine = true
                        setText(R.string.add_members)
                        setTypeface(Theme.font_2)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        setTextColor(0xFFFFFFFF.toInt())
                    }
                }


                // A full-width divider goes under the add row, or at the top of the list when
                // there is no add row.
                val addLine = View(context).apply {
                    setBackgroundColor(0xFF474747.toInt())
                    membersLyt.addView(this@apply, ViewUtils.linearParams(-1, 1, 0f))
                }
                // Iterating an ArrayList copy means the loop walks a fixed snapshot even if
                // callObject.participants changes during the build.
                val list = ArrayList(callObject.participants)
                for (uiCaller in list) {
                    val account = uiCaller.account
                    // The name falls back in order: account display name, then phone number, then
                    // the generic user string.
                    val name = account?.displayName ?: uiCaller.number ?: context.getString(R.string.user)
                    val item = RowCallParticipants(context).apply {
                        membersLyt.addView(this@apply, ViewUtils.linearMatchWrap())
                        nameTv.setText(name)
                        // The mute badge shows only for the muted audio state. A null participant
                        // state is labelled as INITIATED.
                        mute.visibility = if (PublicCall.AudioState.muted == uiCaller.getAudio()) VISIBLE else GONE
                        stateTv.setText(activity.convertCallState(uiCaller.state ?: PublicCall.ParticipantState.INITIATED))
                        stateTv.visibility = VISIBLE
                        setOnClickListener {
                            // Only moderators get a menu. A row whose account id equals the
                            // current account's id, including when both are null, does nothing.
                            if (activity.isModerator) {
                                val currentId = uiCaller.account?.accountId
                                if(NCPCore.getInstance().currentAccount?.accountId == currentId) return@setOnClickListener // Moderators can't act on themselves
                                val items = ArrayList<SelectMenuItem>()
                                // The mute option is offered only to connected participants who
                                // are not already muted. Kick is always added last, so the menu is
                                // either mute and kick or kick alone.
                                if (uiCaller.state == PublicCall.ParticipantState.CONNECTED) {
                                    if(uiCaller.getAudio() != PublicCall.AudioState.muted) {
                                        items.add(SelectMenuItem(context.getString(R.string.call_mute), R.drawable.ic_mic_off))
                                    }
                                }
                                items.add(SelectMenuItem(context.getString(R.string.call_kick), R.drawable.ic_remove_circle_black_24dp))

                                SelectMenuSheet(context, nameTv.text.toString(), items).showDialog { position ->
                                    when (position) {
                                        0 -> {
                                            // Only the kick item is in the menu
                                            if (items.size == 1) {
                                                activity.kickUser(this@apply, uiCaller)
                                            } else {
                                                // User can mute and kick
                                                activity.muteUser(uiCaller)
                                            }
                                        }

                                        1 -> activity.kickUser(this@apply, uiCaller)
                                    }
                                }
                            }
                        }
                        // A participant without an account passes null for both avatar and name.
                        showImage(account?.displayAvatar,account?.displayName)
                    }
                    // Each participant row gets a divider inset 20dp from the left.
                    val line = View(context).apply {
                        setBackgroundColor(0xFF474747.toInt())
                        membersLyt.addView(this@apply, ViewUtils.linearParams(-1, 1, 0f).apply {
                            setMargins(Theme.dp(20f), 0, 0, 0)
                        })
                    }
                }
            } catch (e: Exception) {
                // Errors from the rebuild are logged under the tag "TAG" and are not rethrown.
                Log.e("TAG", "showData: ", e)
            }
        }
    }

    /**
     * Fills the price and plan views for the given call. Price and unit are set at once, while the
     * plan name, number and icon arrive later through the delegate callback.
     */
    fun updatePlanInfo(callObject: NexusCall) {
        // The current user's own participant entry, found by account id. It is used only as a
        // fallback source of planId.
        val me = callObject.participants.find { it.account?.accountId == NCPCore.getInstance().currentAccount?.accountId }
        // First choice is the route rate formatted in the route currency, with USD when no
        // currency is set. If the route or rate is missing, the package's available amount as text
        // is used. If both are null, the price views keep their earlier text.
        val planPrice = callObject.type.callRoute?.let { it.route?.rate?.formattedAmount(it.route?.currency ?: Currency.USD) } ?: callObject.type.callRoute?.`package`?.available?.toString()
        planPrice?.also {
            priceTv.setText(it)
            priceUnitTv.setText(activity.getString(R.string.min))
        }
        (callObject.type.callRoute?.profilePlanId() ?: me?.planId)?.also  { planId ->
                CoroutineScope(Dispatchers.IO).launch {
                // The callback's results go through runOnUiThread, so views are touched on the
                // main thread whichever thread invokes the callback. They are dropped when the
                // activity is already destroyed.
                NCPCore.getInstance().getCallKit().callManager.delegate?.getPlanInfo(activity, planId) { name, icon, number ->
                    if (!activity.isDestroyed) {
                        activity.runOnUiThread {
                            planNameTv.setText(name)
                            numberTv.setText(number?.toDisplayNumber())
                            // A null number hides the field. Otherwise it is shown in display
                            // format.
                            numberTv.visibility = if(number == null) GONE else VISIBLE
                            // The plan icon is a file id, which loadLogo resolves and loads into
                            // planIcon.
                            icon?.let { loadLogo(it, planIcon) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the image flow on IO and sets each emitted file on img on the main thread, so a
     * later emission replaces an earlier one. Flow errors and errors while setting the image are
     * logged and not rethrown, and nothing is set once the activity is destroyed.
     */
    internal fun loadLogo(fileId : String, img: ImageView){
        CoroutineScope(Dispatchers.IO).launch {
            NCPCore.getInstance().getFile().loadImage(fileId, true)
                .catch {
                    Logger.log("CallBottomSheet:loadImage", it.toString())
                }.collect{
                    withContext(Dispatchers.Main){
                        try {
                            if (!activity.isDestroyed){
                                img.setImageURI(Uri.parse(it.absolutePath))
                            }

                        } catch (ex: Exception) {
                            Logger.log("CallBottomSheet:loadImage", ex.toString())
                        }
                    }
                }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(activity: CallActivity): CallBottomView {
            return CallBottomView(activity)
        }
    }
}
