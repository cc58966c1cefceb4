package nexus.chatui.widgets.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.PowerManager
import android.util.Log
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.ViewUtils
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatUiController
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.mention.MentionEditText
import nexus.core.methods.publicmethods.PublicMessage

class ChatEnterView(context: Context) : FrameLayout(context), ChatBottomMenu.ChatBottomMenuDelegate,
    AppNotificationCenter.AppNotificationCenterDelegate {

    private lateinit var TAG: String
    lateinit var chatEditText: MentionEditText
    private var runningAnimationAudio: AnimatorSet? = null
    var delegate: ChatEnterViewDelegate? = null
    private var recordInterfaceState = 0
    private var recordingAudioVideo = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var lastTimeString: String? = null
    private var lastTypingSendTime: Long = 0
    private var lastTypingTimeSend: Long = 0
    private var attachedMessage: MessageObject? = null
    private var isDm = false
    private var sendSms = false
    private lateinit var sms: String
    private var smsNumber: String? = null
    lateinit var parent: FrameLayout
    var channel: ChannelObject? = null
    private lateinit var userNamesLyt: LinearLayout
    private lateinit var smsLyt: LinearLayout
    lateinit var fragment: MessageListFragment

    // record panel
    lateinit var attachButton: ImageView
        private set
    private lateinit var recordPanel: FrameLayout
    private lateinit var slideText: LinearLayout
    private lateinit var recordDot: RecordDot
    private lateinit var recordTimeText: TextView
    private lateinit var audioVideoButtonContainer: FrameLayout
    private lateinit var recordCircle: RecordCircle

    val replyMsgId: Long?
        get() = attachedMessage?.messageId

    /**
     * Falls back to an empty string when trimming yields null.
     */
    val messageText: String
        get() = ChatUiUtils.getTrimmedString(chatEditText.text)?.toString() ?: ""

    private fun textChanged(message: String) {
        if (message.isNotEmpty()) {
            // Throttles the typing action to one every 5000 ms. For example, if one is sent at
            // t=0, text at t=3000 sends nothing and text at t=5001 sends again.
            if (lastTypingTimeSend < System.currentTimeMillis() - 5000) {
                lastTypingTimeSend = System.currentTimeMillis()
                delegate?.needSendAction(PublicMessage.MessageAction.typing)
            }
            if (isDm) {
                // In a DM the SMS and DM-action panels react only when SMS sending is on and a
                // number is known.
                if (sendSms && smsNumber != null) {
                    val msgText = chatEditText.text.toString().trim()
                    // Exactly "@" after trimming switches from the SMS panel to DM actions.
                    if (msgText == "@") {
                        hideSmsLyt()
                        showDmActions(msgText)
                    } else {
                        if (msgText.uppercase(Locale.getDefault()).startsWith(sms)) {
                            smsLyt.visibility = VISIBLE
                            smsNumber?.let { loadSmsPlans(it) }
                            userNamesLyt.visibility = GONE
                            calculateSmsCount()
                        } else if (!msgText.uppercase(Locale.getDefault()).trim()
                                .startsWith(sms)
                        ) {
                            hideSmsLyt()
                            userNamesLyt.visibility = GONE
                        } else {
                            calculateSmsCount()
                            userNamesLyt.visibility = GONE
                        }
                    }
                }
            } else {
                // Only text before the cursor counts, so a mention is detected where the user is
                // typing, not at the end of the field.
                val fullText =
                    (chatEditText.text ?: "").subSequence(0, chatEditText.selectionStart).toString()
                if (fullText.endsWith("@")) {
                    // A bare "@" right before the cursor searches with an empty query.
                    searchUserName("")
                } else if (fullText.endsWith(" ")) {
                    userNamesLyt.visibility = GONE
                } else {
                    // For "hi @jo" with the cursor at the end, the index is 3, the slice is "@jo",
                    // and "jo" is searched with the "@" dropped.
                    val lastMentionIndex = fullText.lastIndexOf("@")
                    if (lastMentionIndex != -1) {
                        val tempString =
                            (chatEditText.text ?: "").subSequence(lastMentionIndex, fullText.length)
                                .toString()
                        // a space after the last "@" ends the mention
                        if (!tempString.contains(" ")) {
                            searchUserName(tempString.substring(1))
                        }
                    }
                }
            }
            checkLinkPreview(message)
        } else {
            // Empty text closes every suggestion panel and the link preview.
            hideSmsLyt()
            userNamesLyt.visibility = GONE
            closeLink()
        }
    }

    private fun updateRecordInterface() {
        if (recordingAudioVideo) {
            // State 1 means the record panel is shown and 0 means hidden. The guards make repeated
            // calls with the same recording flag do nothing.
            if (recordInterfaceState == 1) return
            recordInterfaceState = 1
            try {
                // The wake lock is created and acquired only once per recording. A failure is
                // logged and the record panel is still shown.
                if (wakeLock == null) {
                    val pm = ChatUiController.getAppContext()
                        .getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                        "audio record lock"
                    )
                    wakeLock?.acquire()
                }
            } catch (e: Exception) {
                Log.d(TAG, "wakeLock", e)
            }
            recordPanel.visibility = VISIBLE
            recordCircle.bringToFront()
            recordCircle.visibility = VISIBLE
            recordTimeText.text = "00:00"
            recordDot.resetAlpha()
            lastTimeString = null
            // Resets per-recording timing so the first tick of a new recording is not compared
            // with the previous one.
            lastTypingSendTime = -1
            val layoutParams = slideText.layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin = Theme.dp(30f)
            slideText.layoutParams = layoutParams
            slideText.alpha = 1f
            // The panel starts one display width to the right and slides to its laid-out position
            // as translationX animates to 0.
            recordPanel.x = ViewUtils.displaySize(context).x.toFloat()
            // Cancelling fires the old set's end listener while the field still holds that set, so
            // its cleanup runs before the new set is assigned.
            runningAnimationAudio?.cancel()
            runningAnimationAudio = AnimatorSet()
            runningAnimationAudio?.playTogether(
                ObjectAnimator.ofFloat(recordPanel, "translationX", 0f),
                ObjectAnimator.ofFloat(recordCircle, "scale", 1f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, "alpha", 0f)
            )
            runningAnimationAudio?.duration = 300
            runningAnimationAudio?.addListener(object :
                AnimatorListenerAdapter() { // only react if this set is still the running one
                override fun onAnimationEnd(animator: Animator) {
                    if (runningAnimationAudio != null && runningAnimationAudio == animator) {
                        recordPanel.x = 0f
                        runningAnimationAudio = null
                    }
                }
            })
        } else {
            try {
                // The lock is released before the state check, so it is freed even when the panel
                // was already hidden.
                wakeLock?.release()
                wakeLock = null
            } catch (e: Exception) {
                Log.d(TAG, "wakeLock", e)
            }
            if (recordInterfaceState == 0) return
            recordInterfaceState = 0
            runningAnimationAudio?.cancel()
            runningAnimationAudio = AnimatorSet()
            runningAnimationAudio?.playTogether(
                ObjectAnimator.ofFloat(
                    recordPanel,
                    "translationX",
                    ViewUtils.displaySize(context).x.toFloat()
                ),
                ObjectAnimator.ofFloat(recordCircle, "scale", 0f),
                ObjectAnimator.ofFloat(audioVideoButtonContainer, "alpha", 1f)
            )
            runningAnimationAudio?.duration = 300
            runningAnimationAudio?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    if (runningAnimationAudio != null && runningAnimationAudio == animator) {
                        val layoutParams = slideText.layoutParams as FrameLayout.LayoutParams
                        layoutParams.leftMargin = Theme.dp(30f)
                        slideText.layoutParams = layoutParams
                        slideText.alpha = 1f
                        recordPanel.visibility = GONE
                        recordCircle.visibility = GONE
                        recordCircle.setSendButtonInvisible()
                        runningAnimationAudio = null
                    }
                }
            })
        }
        // Only reached when a new set was built; the early returns skip starting an animation.
        runningAnimationAudio?.interpolator = DecelerateInterpolator()
        runningAnimationAudio?.start()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (recordingAudioVideo) {
            // While recording, ancestors are told not to intercept touches, so a scrolling parent
            // cannot take over the record gesture. getParent() reaches the view's real parent, not
            // the `parent` property declared on this class.
            getParent().requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }
}
