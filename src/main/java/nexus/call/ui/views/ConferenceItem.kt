/*
 * A conference call tile that layers a full-size WebRTC video surface under a centered info column
 * with an avatar, a mute badge, a name, a number, the participant state and a time line. The
 * constructor builds every layer once from the tile height. showData then fills the layers from a
 * CallMemberObject and attaches the member's video track to the surface. setMute, hideNumber,
 * setVideoEnable and showImage each update one part of the tile; showData drives all of them, and
 * they can also be called on their own.
 */
package nexus.call.ui.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.getCircledBitmap
import nexus.call.R
import nexus.call.helpers.CallMemberObject
import nexus.call.ui.dialpad.views.RippleBackground
import nexus.call.utils.ProxyVideoSink
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicCall
import org.webrtc.SurfaceViewRenderer
import kotlin.math.max

class ConferenceItem(var mContext: Context, var itemHeight: Int) : FrameLayout(mContext) {
    var infoLyt: LinearLayout
    var videoView: SurfaceViewRenderer?
    var tvName: TextView
    var tvNumber: TextView
    var tvState: TextView
    var tvTime: TextView
    var avatar: ImageView
    var t3: TextView
    var muteBtn: ImageView
    var ripple: RippleBackground


    init {
        var mItemHeight = itemHeight
        // A height of 0 falls back to Theme.dp(100f), and every size below is derived from this
        // adjusted height rather than from itemHeight.
        mItemHeight = if (mItemHeight == 0) Theme.dp(100f) else mItemHeight
        setBackgroundColor(0xFF1F2430.toInt())
        // The avatar box is about 30% of the tile height: a 330-pixel tile gives (330 /
        // 3.3).toInt() = 100.
        val imgSize = (mItemHeight / 3.3).toInt()
        val sp_1 = Theme.dp(1f)
        val sp_5 = Theme.dp(5f)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight)
        lp.setMargins(sp_1, sp_1, sp_1, sp_1)
        layoutParams = lp
        // FrameLayout draws children in the order they are added, so the video surface sits at the
        // bottom and the transparent frame, the ripple column and the info column are layered
        // above it.
        videoView = SurfaceViewRenderer(mContext).apply {
            addView(this, ViewUtils.frameMatchMatch())
        }
        FrameLayout(mContext).apply {
            setBackgroundColor(Color.TRANSPARENT)
            this@ConferenceItem.addView(this, -1, -1)
        }
        val rippleLyt = LinearLayout(mContext).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            this@ConferenceItem.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // The ripple radius is half the avatar box; the ripple starts hidden, and setMute stops
        // its animation when the member is muted.
        ripple = RippleBackground(mContext, imgSize / 2).apply {
            visibility = GONE
            val rLp = ViewUtils.frameMatchWrap(Gravity.CENTER)
            rLp.setMargins(0, 0, 0, Theme.dp(50f))
            rippleLyt.addView(this, ViewUtils.linearMatchWrap())
        }
        val t1 = TextView(mContext).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            rippleLyt.addView(this, ViewUtils.linearMatchWrap().apply {
                setMargins(0, sp_5, 0, 0)
            })
        }
        val t2 = TextView(mContext).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            rippleLyt.addView(this, ViewUtils.linearMatchWrap())
        }
        // t3 is kept as a field so that hideNumber can hide it together with the number line.
        t3 = TextView(mContext).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            rippleLyt.addView(this, ViewUtils.linearMatchWrap())
        }
        infoLyt = LinearLayout(mContext).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            this@ConferenceItem.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        val frameAvatar = FrameLayout(mContext).apply {
            infoLyt.addView(this, ViewUtils.linearParams(imgSize, imgSize, 0f))
        }
        avatar = ImageView(mContext).apply {
            val lp2 = ViewUtils.frameMatchMatch()
            lp2.setMargins(sp_5, sp_5, sp_5, sp_5)
            frameAvatar.addView(this, lp2)
        }
        // The badge scales with the avatar but never drops below its floors: with imgSize 300,
        // mScale is 50, so mSize is the larger of 50 and Theme.dp(25f), and the corner inset m is
        // half the larger of 50 and Theme.dp(12f).
        val mScale = imgSize / 6
        val mSize = max(Theme.dp(25f), mScale)
        val m =  max(Theme.dp(12f), mScale) / 2
        muteBtn = ImageView(mContext).apply {
            setImageResource(R.drawable.ic_mic_off)
            background = ViewUtils.getCircle(Color.RED)
            setPadding(mSize / 8, 0, mSize / 8, 0)
            val lp2 = ViewUtils.frameNoDp(mSize, mSize, Gravity.END or Gravity.BOTTOM)
            lp2.setMargins(0, 0, m, m)
            frameAvatar.addView(this, lp2)
        }
        tvName = TextView(mContext).apply {
            setTypeface(Theme.font_2, Typeface.BOLD)
            // Marquee ellipsizing scrolls only while the view is selected, so isSelected is set
            // here to start it.
            isSelected = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Color.WHITE)
            isSingleLine = true
            setPadding(sp_5, 0, sp_5, 0)
            ellipsize = TextUtils.TruncateAt.MARQUEE
            gravity = Gravity.CENTER
            val lp2 = ViewUtils.linearMatchWrap()
            lp2.setMargins(0, sp_5, 0, 0)
            infoLyt.addView(this, lp2)
        }
        tvNumber = TextView(mContext).apply {
            typeface = Theme.font_2
            isSelected = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Color.WHITE)
            maxLines = 1
            setPadding(sp_5, 0, sp_5, 0)
            ellipsize = TextUtils.TruncateAt.MARQUEE
            gravity = Gravity.CENTER
            infoLyt.addView(this, ViewUtils.linearMatchWrap())
        }
        tvState = TextView(mContext).apply {
            typeface = Theme.font_2
            isSelected = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(Theme.getColor("key_greyColor"))
            setPadding(sp_5, 0, sp_5, 0)
            gravity = Gravity.CENTER
            infoLyt.addView(this, ViewUtils.linearMatchWrap())
        }
        tvTime = TextView(mContext).apply {
            typeface = Theme.font_2
            isSelected = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTextColor(Color.WHITE)
            setPadding(0, Theme.dp(10f), 0, 0)
            gravity = Gravity.CENTER
            infoLyt.addView(this, ViewUtils.linearMatchWrap())
        }
    }

    /**
     * A muted state shows the badge and stops a running ripple. Any other state, null included,
     * hides the badge and leaves the ripple untouched.
     */
    fun setMute(audio: PublicCall.AudioState?) {
        if (audio == PublicCall.AudioState.muted) {
            muteBtn.visibility = VISIBLE
            if (ripple.isRippleAnimationRunning) ripple.stopRippleAnimation()
        } else
            muteBtn.visibility = GONE
    }

    /**
     * A missing account or display name falls back to the generic user string, and a missing
     * avatar path falls back to a placeholder built from that name.
     */
    fun showData(caller: CallMemberObject) {
        val account = caller.account
        val name = account?.let { it.displayName }?.let { it } ?: context.getString(R.string.user)
        val imgPath = account?.let { it.displayAvatar }?.let { it} ?: null
        tvName.text = name
        val number = caller.number
        // An empty or null number hides both the number line and t3; otherwise the number is shown
        // formatted by toDisplayNumber.
        if (TextUtils.isEmpty(number)) hideNumber(true)
        else {
            hideNumber(false)
            tvNumber.text = number?.toDisplayNumber()
        }
        setMute(caller.getAudio())
        showImage(imgPath, name)
        // A null state is treated as INITIATED and so shows the calling label; ONHOLD and ENDED
        // share the holding label.
        val state = caller.state.let { it } ?: PublicCall.ParticipantState.INITIATED
        val text = when (state) {
            PublicCall.ParticipantState.ONHOLD, PublicCall.ParticipantState.ENDED -> R.string.holding
            PublicCall.ParticipantState.CONNECTING -> R.string.connecting
            PublicCall.ParticipantState.CONNECTED -> R.string.connected
            PublicCall.ParticipantState.RINGING -> R.string.ringing
            PublicCall.ParticipantState.INITIATED, PublicCall.ParticipantState.CREATED -> R.string.calling
            else -> R.string.calling
        }
        tvState.text = context.getString(text)
        // A ProxyVideoSink is attached to the track to forward frames into videoView. The tile
        // then switches to video with the info layer hidden.
        caller.videoTrack?.let {
            val videoSink = ProxyVideoSink().apply { setTarget(videoView) }
            it.addSink(videoSink)
            setVideoEnable(true,false)
        }
    }
    fun hideNumber(hide: Boolean) {
        if (hide) {
            tvNumber.visibility = GONE
            t3.visibility = GONE
        } else {
            tvNumber.visibility = VISIBLE
            t3.visibility = VISIBLE
        }
    }

    /**
     * showInfo matters only in video mode; with video off, the surface is hidden and the info
     * column is always shown.
     */
    fun setVideoEnable(isVideo: Boolean, showInfo: Boolean) {
        if (isVideo) {
            videoView?.visibility = VISIBLE
            infoLyt.visibility = if (showInfo) VISIBLE else GONE
        } else {
            videoView?.visibility = GONE
            infoLyt.visibility = VISIBLE
        }
    }

    /**
     * A null path and a file that BitmapFactory cannot decode both fall back to the name-based
     * empty avatar; a decoded image is cropped to a circle first.
     */
    fun showImage(path: String?, name: String) {
        path?.let {
            val bm = BitmapFactory.decodeFile(it)
            if (bm != null) avatar.setImageBitmap(bm.getCircledBitmap()) else avatar.setImageDrawable(ViewUtils.getEmptyAvatar(name))
        }?: run {
            avatar.setImageDrawable(ViewUtils.getEmptyAvatar(name))
        }
    }
}
