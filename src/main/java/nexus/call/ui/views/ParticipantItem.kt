/*
 * Builds a rounded card tile for one call participant, stacking a background, a video renderer, a
 * pause overlay, a pulsing wave, an avatar row, a bottom name and state row, and mute and pin
 * badges. showData binds one NexusCall and CallMemberObject to the tile. It fills the text and
 * icons, rebuilds the conference popup menu, and attaches the chosen video track to the renderer
 * through sink, or falls back to the avatar. Menu actions and double-click pinning run on
 * Dispatchers.IO and report changes through call.modifyParticipants. Only the aspect items switch
 * back to the main thread. lastState carries the peer-to-peer connecting animation across repeated
 * binds.
 */
package nexus.call.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.getCircledBitmap
import nexus.call.NexusCall
import nexus.call.R
import nexus.call.helpers.CallMemberObject
import nexus.call.helpers.CallState
import nexus.call.helpers.isAudio
import nexus.call.helpers.isVideo
import nexus.call.utils.DoubleClick
import nexus.call.utils.DoubleClickListener
import nexus.call.utils.ProxyVideoSink
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall

import nexus.call.getCallKit
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * smallView shrinks the text sizes, icon sizes and paddings so the tile fits a small grid cell.
 */
class ParticipantItem(var mContext: Context, val smallView:Boolean) : CardView(mContext) {

    var popupMenu: PopupMenu? = null
    /**
     * The track never targets videoView directly. It feeds this proxy, which is pointed at
     * videoView when a track is bound and at null when the tile falls back to the avatar.
     */
    var sink: ProxyVideoSink = ProxyVideoSink()
    var animView: LottieAnimationView
    var tvName: TextView
    var tvState: TextView
    var wave: ImageView
    var pinIcon: ImageView
    var muteIcon: ImageView
    var avatar: ImageView
    var videoView: SurfaceViewRenderer? = null
    var infoLyt: LinearLayout
    var menuBtn: ImageView
    var pauseLyt: View
    val bg: FrameLayout

    init {

        // The corner radius matches the background's 10dp rounding, so children are clipped to the
        // same shape.
        radius = Theme.dp(10f).toFloat()
        cardElevation = 0f
        background = ViewUtils.getRect(-14604751, Theme.dp(10f))

        //==============background=============
        bg = FrameLayout(context)
        // Children of a FrameLayout draw in the order they are added, so bg sits beneath the
        // video, overlay, avatar and badges.
        addView(bg, ViewUtils.frameMatchMatch())


        //==============videoView================
        videoView = SurfaceViewRenderer(mContext)
        // The renderer stays hidden until setVideoEnable(true, ...) runs after a track is bound.
        videoView?.visibility = View.GONE
        addView(videoView, ViewUtils.frameMatchMatch())

        //==============pauseLyt================
        pauseLyt = View(mContext)
        // This overlay covers the video and is shown only while the participant's video state is
        // paused.
        pauseLyt.setBackgroundColor(-214287814)
        addView(pauseLyt, ViewUtils.frameMatchMatch())
        pauseLyt.visibility = View.GONE

        //==============wave================
        wave = ImageView(mContext)
        // The negative Z keeps the wave behind the avatar. Its real size is set once the avatar
        // has been measured.
        wave.translationZ = -10f
        addView(wave, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))


        //==============center_lyt================
        val centerLyt = LinearLayout(mContext)
        centerLyt.orientation = LinearLayout.HORIZONTAL
        // With weightSum 1, the spacers at 0.3 and the avatar at 0.4 centre the avatar at 40% of
        // the row width. For a 300px tile, that gives a 120px avatar with 90px on each side.
        centerLyt.weightSum = 1f
        if (smallView) {
            centerLyt.setPadding(0, 0, 0, Theme.dp(12f))
        }
        addView(centerLyt, ViewUtils.frameMatchWrap(Gravity.CENTER_VERTICAL))

        centerLyt.addView(View(mContext), ViewUtils.linearParams(0, 1, 0.3f))
        //==============avatar=============
        avatar = ImageView(mContext).apply {

            adjustViewBounds = true
            // Once the avatar is measured, size the wave 40% larger than it
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the sizing run only on the first layout,
                    // so later resizes do not resize the wave.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    var size = width
                    // Adds 40% to the avatar width. A 120px avatar gives a 168px square wave,
                    // centred on the card.
                    size += (size * 0.4).toInt()
                    val clp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(size, size)
                    clp.gravity = Gravity.CENTER
                    wave.layoutParams = clp
                    wave.visibility = VISIBLE
                }
            })
        }
        centerLyt.addView(avatar, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f))
        centerLyt.addView(View(mContext), ViewUtils.linearParams(0, 1, 0.3f))


        //==============bottom_lyt================
        val bottomLyt = LinearLayout(mContext)
        bottomLyt.orientation = LinearLayout.HORIZONTAL
        bottomLyt.setPadding(0, 0, 0, Theme.dp(5f))
        addView(bottomLyt, ViewUtils.frameMatchWrap(Gravity.BOTTOM))

        infoLyt = LinearLayout(mContext)
        infoLyt.orientation = LinearLayout.VERTICAL
        infoLyt.setPadding(0, 0, 0, if (smallView) 0 else Theme.dp(3f))
        // Weight 1 gives the info column all the width not taken by menuBtn.
        bottomLyt.addView(infoLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        //==============state and anim view================
        val line = LinearLayout(mContext)
        line.orientation = LinearLayout.HORIZONTAL
        line.gravity = (Gravity.BOTTOM)
        infoLyt.addView(line, ViewUtils.linearMatchWrap())
        
        tvState = TextView(mContext).apply {
            setTypeface(Theme.font_2, Typeface.BOLD)
            // A TextView only scrolls a marquee while it is selected or focused, so both text
            // views are marked selected.
            isSelected = true
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (smallView) 9f else 14f)
            setTextColor(-1973791)
            setPadding(Theme.dp(5f), 0, 0, 0)
        }
        line.addView(tvState, ViewUtils.linearWrapWrap())

        animView = LottieAnimationView(mContext).apply {
            setAnimation(R.raw.dots_anim)
            setColorFilter(Color.WHITE)
            setRepeatMode(LottieDrawable.RESTART)
            // Plays a bounded number of loops; stopCallingAnim hides it and pauses it earlier.
            repeatCount = 100
            visibility = View.GONE
        }
        line.addView(animView, ViewUtils.linearParams(25, 25))


        tvName = TextView(mContext).apply {
            setTypeface(Theme.font_2, Typeface.BOLD)
            isSelected = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (smallView) 11f else 16f)
            setTextColor(Color.WHITE)
            this.isSingleLine = true
            setPadding(Theme.dp(5f), 0, Theme.dp(5f), 0)
            ellipsize = TextUtils.TruncateAt.MARQUEE
        }
        infoLyt.addView(tvName, ViewUtils.linearMatchWrap())

        menuBtn = ImageView(mContext).apply {
            setImageResource(R.drawable.ic_menu_vert)
            setColorFilter(Color.WHITE)
            isClickable = true
            isFocusable = true
            visibility = View.GONE
            this.setBackgroundResource(ViewUtils.selectableBorderlessId(mContext))
        }
        // The menu button is square in the small tile and wider than tall in the large one.
        val pp = if (smallView) ViewUtils.linearParams(18, 18) else ViewUtils.linearParams(40, 25)
        pp.gravity = Gravity.CENTER_VERTICAL
        bottomLyt.addView(menuBtn, pp)



        //==============mic state=============
        muteIcon = ImageView(mContext)
        muteIcon.setImageResource(R.drawable.ic_mic_off)
        muteIcon.setBackground(ViewUtils.getCircle(Color.RED))
        var padding = Theme.dp(4f)
        muteIcon.setPadding(padding, padding, padding, padding)
        // The red mute badge sits in the top-end corner and the pin badge in the top-start corner,
        // each inset by 7dp.
        val mlp = if (smallView) ViewUtils.frameNoDp(Theme.dp(18f), Theme.dp(18f), Gravity.END or Gravity.TOP) else ViewUtils.frameNoDp(Theme.dp(23f), Theme.dp(23f), Gravity.END or Gravity.TOP)
        mlp.setMargins(0, Theme.dp(7f), Theme.dp(7f), 0)
        addView(muteIcon, mlp)


        //==============pin state=============
        pinIcon = ImageView(mContext)
        pinIcon.setBackground(ViewUtils.getCircle(ContextCompat.getColor(context, R.color.black_transparent)))
        pinIcon.setImageResource(R.drawable.ic_pin_caller)
        padding = Theme.dp(4f)
        pinIcon.setPadding(padding, padding, padding, padding)
        pinIcon.setColorFilter(Color.WHITE)
        val plp = ViewUtils.frameNoDp(Theme.dp(23f), Theme.dp(23f), Gravity.START or Gravity.TOP)
        plp.setMargins(Theme.dp(7f), Theme.dp(7f), 0, 0)
        addView(pinIcon, plp)
    }

    /**
     * Only the muted state shows the badge; null and every other audio state hide it.
     */
    private fun setMute(audio: PublicCall.AudioState?) {
        if (audio == PublicCall.AudioState.muted) {
            muteIcon.visibility = View.VISIBLE
        } else {
            muteIcon.visibility = View.GONE
        }
    }

    /**
     * Remembers the call state this tile last animated for. The connecting animation then starts
     * only on the first non-active bind, and the switch to connected happens once, on the first
     * bind that sees active.
     */
    private var lastState: CallState? = null
    fun showData(call: NexusCall, caller: CallMemberObject, listener: View.OnClickListener) {

        // Incoming calls and video calls get no background animation; only outgoing peer-to-peer
        // and peer-to-PSDN calls use lastState.
        if (call.incoming || call.type.isVideo()) {

        } else if (call.type.isPeer2Peer || call.type.isPeer2PSDN) {
            if (call.state == CallState.active && lastState != CallState.active) {
                lastState = call.state
                hideAnim()
            } else if (call.state != CallState.active && lastState ==null) {
                lastState = call.state
                showAnim(false)
            }
        }

        val name: String = caller.account?.displayName ?: context.getString(R.string.user)
        val avatar: String? = caller.account?.displayAvatar
        // Appends the localized "you" suffix when the participant's account id equals the current
        // account's id.
        val me = if (caller.account?.accountId == NCPCore.getInstance().currentAccount?.accountId) " (" + context.getString(R.string.you) + ")" else ""

        tvName.text = name + me
        pinIcon.visibility = if (caller.isPinned) VISIBLE else GONE
        // For conference calls this is overridden below, where the menu button is always shown;
        // for other calls it is always hidden.
        menuBtn.visibility = if (call.connectedAt == null) GONE else VISIBLE
        setMute(caller.getAudio())

        showImage(avatar, name)

        var anim = false

        // A null participant state is treated as INITIATED. For an outgoing peer-to-peer call,
        // INITIATED and CREATED also start the dots animation.
        tvState.text = when (caller.state ?: PublicCall.ParticipantState.INITIATED) {
            PublicCall.ParticipantState.RINGING -> context.getString(R.string.ringing)
            PublicCall.ParticipantState.INITIATED,
            PublicCall.ParticipantState.CREATED -> {
                if (!call.incoming && (call.type.isPeer2Peer || call.type.isPeer2PSDN)) {
                    animView.visibility = VISIBLE
                    animView.playAnimation()
                    anim = true
                }
                context.getString(R.string.calling)
            }

            PublicCall.ParticipantState.CONNECTING -> context.getString(R.string.connecting)
            PublicCall.ParticipantState.CONNECTED -> ""
            PublicCall.ParticipantState.ENDED,
            PublicCall.ParticipantState.ONHOLD -> context.getString(R.string.holding)

            else -> ""
        }
        // Any state that did not start the dots animation stops it, so the animation never
        // outlives the calling state.
        if (!anim)
            stopCallingAnim()


        //############PopupMenu#############
        if (call.type.isConference) {
            menuBtn.visibility = VISIBLE
            popupMenu = PopupMenu(this@ParticipantItem.mContext, this@ParticipantItem.menuBtn)
            popupMenu?.menu?.add(0, 1, 0, if (caller.isPinned) R.string.unpin else R.string.pin)
            if (call.endpointId != caller.id) {
                popupMenu?.menu?.add(0, 2, 0, if (caller.isAudioMuted) R.string.unmute_audio else R.string.mute_audio)
                if (caller.videoTrack != null)
                    popupMenu?.menu?.add(0, 3, 0, if (caller.isVideoMuted) R.string.unmute_video else R.string.mute_video)
                if (call.isMeModerator) {
                    popupMenu?.menu?.add(0, 4, 0, R.string.kick_participant)
                }
            }
            // The handler runs on Dispatchers.IO because modifyParticipants is suspending. Only
            // the aspect items hop to Main, because they touch the renderer.
            popupMenu?.setOnMenuItemClickListener { item ->
                CoroutineScope(Dispatchers.IO).launch {
                    when (item.itemId) {
                        1 -> {
                            //pin
                            val pinned = call.participants.filter { it.isPinned }.toMutableList()
                            val pp = pinned.indexOfFirst { it.id == caller.id }
                            if (pp == -1)
                                pinned += caller
                            else
                                pinned.removeAt(pp)
                            call.modifyParticipants(null, null, null, null, pinned.map { it.id }.toTypedArray())
                        }

                        2 -> {
                            // Builds the complete muted-audio list: the first audio of every other
                            // muted participant that has an audio track, excluding
                            // call.endpointId. It then toggles the caller's audio in that list and
                            // flips caller.isAudioMuted before the request. For example, others
                            // [X] muted with caller C unmuted sends [X, C's audio]. If C has no
                            // audio track, the list is sent without C and the flag stays
                            // unchanged.
                            var participants = call.participants.filter { it.id != caller.id && it.id != call.endpointId && it.isAudioMuted && it.tracks.any { it.isAudio() } }
                            var mutedAudios = participants.map { it -> it.tracks.first { it.isAudio() }.audio!! }.toMutableList()
                            val audio = caller.tracks.firstOrNull { it.isAudio() }?.audio
                            if (audio != null) {
                                val ap = mutedAudios.indexOfFirst { it?.id == audio.id }
                                if (caller.isAudioMuted) {
                                    if (ap != -1)
                                        mutedAudios.removeAt(ap)
                                } else if (ap == -1) {
                                    mutedAudios += audio
                                }
                                caller.isAudioMuted = !caller.isAudioMuted
                            }
                            call.modifyParticipants(null, null, mutedAudios.toTypedArray(), null, null)
                        }

                        3 -> {
                            // The mirror of item 2, using a list of unmuted videos. Unmuting the
                            // caller adds its video, muting removes it, and the full list goes in
                            // the fourth argument.
                            var activeVideos = call.participants.filter { it.id != caller.id && it.id != call.endpointId && !it.isVideoMuted && it.tracks.any { it.isVideo() } }.map { it -> it.tracks.first { it.isVideo() }.video!! }.toMutableList()
                            val video = caller.tracks.firstOrNull { it.isVideo() }?.video
                            if (video != null) {
                                val vp = activeVideos.indexOfFirst { it?.id == video.id }
                                if (caller.isVideoMuted) {
                                    if (vp == -1)
                                        activeVideos += video
                                } else if (vp != -1) {
                                    activeVideos.removeAt(vp)
                                }
                                caller.isVideoMuted = !caller.isVideoMuted
                            }
                            call.modifyParticipants(null, null, null, activeVideos.toTypedArray(), null)
                        }

                        4 -> {
                            // Kicking sends the participant's account id as the first argument;
                            // nothing is sent if the account or its id is null.
                            caller.account?.accountId?.let { accountId -> call.modifyParticipants(accountId, null, null, null, null) }
                        }

                        // The one-argument setScalingType applies to both orientations; the
                        // two-argument form sets matching and mismatching orientation explicitly.
                        5 -> withContext(Dispatchers.Main) {
                            videoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
                            videoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
                        }

                        6 -> withContext(Dispatchers.Main) {
                            videoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                            videoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                        }

                        7 -> withContext(Dispatchers.Main) {
                            videoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                            videoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        }
                    }
                }
                // Returning true marks the menu click as handled.
                true
            }
            menuBtn.setOnClickListener {
                popupMenu?.show()
            }
        } else {
            menuBtn.visibility = GONE
        }
        //############PopupMenu#############


        val video = if (call.type.isConference && call.endpointId == caller.id) {
            call.localVideoTrack
        } else {
            caller.videoTrack
        }
        var videoJob: Job? = null
        if (video != null) {
            // The aspect items are added only when a menu exists for this bind, because the calls
            // are null-safe.
            popupMenu?.menu?.add(0, 5, 0, context.getString(R.string.aspect_auto))
            popupMenu?.menu?.add(0, 6, 0, context.getString(R.string.aspect_fit))
            popupMenu?.menu?.add(0, 7, 0, context.getString(R.string.aspect_fill))

            try {

                try {
                    videoView?.init(getCallKit(NCPCore.getInstance()).callManager.rootEglBase.eglBaseContext, null)
                } catch (e: IllegalStateException) {
                    // Already initialised by an earlier bind; the sink is still retargeted below.
                }
                sink.setTarget(videoView)
                // Removing the sink before adding it leaves it attached once, even when the same
                // track is bound again on a later showData.
                video.removeSink(sink)
                video.addSink(sink)


            } catch (e: Exception) {
                Log.e("ParticipantItem", "showData:setVideoTrack: ${e.message} ")
            }
            setVideoEnable(true, true)


            // The renderer is kept only when caller.tracks has a video. In that case the job
            // announces that single video as active. When no job starts, the block below releases
            // the renderer, detaches the sink and shows the avatar, even if a track was just
            // bound.
            val activeVideo = caller.tracks.firstOrNull { it.isVideo() }?.video
            if (activeVideo != null)
                videoJob = CoroutineScope(Dispatchers.IO).launch {
                    call.modifyParticipants(null, null, null, arrayOf(activeVideo), null)
                }
        }


        if (videoJob == null) {
            videoView?.release()
            sink.setTarget(null)
            setVideoEnable(false, true)
        }

        pauseLyt.visibility = if (caller.getVideo() == PublicCall.VideoState.paused) VISIBLE else GONE
        // Replaces the click listener on every bind. A single tap forwards to the caller's
        // listener, and a double tap toggles pinning off the main thread.
        setOnClickListener(DoubleClick(object : DoubleClickListener {
            override fun onSingleClickEvent(view: View) {
                listener.onClick(view)
            }

            override fun onDoubleClickEvent(view: View) {
                CoroutineScope(Dispatchers.IO).launch {
                    pinUnpin(call, caller)
                }
            }
        }))
    }

    /**
     * Swaps bg to the connecting or connected animated drawable and fades it in over 1.5s. When
     * the fade ends, it starts the drawable's frames with 3s cross-fades between them. The cast
     * requires both drawables to be animation lists.
     */
    private fun showAnim(connected: Boolean) {
        try {
            bg.setBackgroundResource(if (connected) R.drawable.connected_anim else R.drawable.connecting_anim)
            val connectedAnim = AlphaAnimation(0f, 1f)
            connectedAnim.setDuration(1500L)
            connectedAnim.setFillAfter(true)
            bg.startAnimation(connectedAnim)
            connectedAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {


                }

                override fun onAnimationEnd(animation: Animation?) {
                    val animationDrawable = bg.background as AnimationDrawable
                    animationDrawable.setEnterFadeDuration(3000)
                    animationDrawable.setExitFadeDuration(3000)
                    animationDrawable.start()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

            })
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    private fun stopCallingAnim() {
        animView.visibility = GONE
        animView.pauseAnimation()
    }

    /**
     * Fades the current background out over 1.5s, with fillAfter keeping it invisible. When the
     * fade ends, it calls showAnim(true), which fades the connected animation back in.
     */
    private fun hideAnim() {
        try {
            val disconnectAnim = AlphaAnimation(1f, 0f)
            disconnectAnim.setDuration(1500L)
            disconnectAnim.setFillAfter(true)
            disconnectAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    showAnim(true)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

            })
            bg.startAnimation(disconnectAnim);
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * Unlike menu item 1, this replaces the whole pinned set: with [A] pinned, double-tapping B
     * sends [B], and double-tapping A sends []. Non-conference calls are ignored.
     */
    internal suspend fun pinUnpin(call: NexusCall, caller: CallMemberObject) {
        if (call.type.isConference) {
            val pinned = call.participants.any { it.isPinned && it.id == caller.id }
            call.modifyParticipants(null, null, null, null, if (pinned) arrayOf() else arrayOf(caller.id))
        }
    }

    /**
     * Video and avatar are exclusive: the renderer shows alone, or the avatar and wave show
     * together.
     */
    private fun setVideoEnable(isVideo: Boolean, showInfo: Boolean) {
        if (isVideo) {
            videoView?.visibility = VISIBLE
            avatar.visibility = GONE
            wave.visibility = GONE
        } else {
            videoView?.visibility = GONE
            avatar.visibility = VISIBLE
            wave.visibility = VISIBLE
        }
    }

    /**
     * Decodes the file on the calling thread and crops it to a circle. A null path or an
     * undecodable file falls back to a name-based placeholder avatar.
     */
    fun showImage(path: String?, name: String?) {
        if (path != null) {
            val bm: Bitmap? = BitmapFactory.decodeFile(path)
            if (bm != null) avatar.setImageBitmap(bm.getCircledBitmap()) else avatar.setImageDrawable(ViewUtils.getEmptyAvatar(name))
        } else {
            avatar.setImageDrawable(ViewUtils.getEmptyAvatar(name))
        }
    }
}
