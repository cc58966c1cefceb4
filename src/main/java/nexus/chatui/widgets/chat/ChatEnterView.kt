package nexus.chatui.widgets.chat

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.PowerManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.ArrayList
import nexus.appui.Theme
import nexus.appui.utils.AppNotificationCenter
import nexus.chat.methods.LinkPreview
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatPlanRoute
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.widgets.emoji.ui.EmojiPopup
import nexus.chatui.widgets.mention.MentionEditText

/**
 * Implements both delegate interfaces so this view can receive bottom-menu and notification-center
 * callbacks itself.
 */
class ChatEnterView(context: Context) : FrameLayout(context), ChatBottomMenu.ChatBottomMenuDelegate, AppNotificationCenter.AppNotificationCenterDelegate {

    companion object {
        val LOCATION = 5
    }

    /**
     * Reading chatEditText before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var chatEditText: MentionEditText

    /**
     * Kotlin requires every val here that has no initializer to be assigned exactly once during
     * construction.
     */
    private val emojiButton: ImageView

    private var lastTimeString: String? = null

    private var linkPreview: MessageObject.LinkPreview? = null

    private var lastTypingSendTime: Long = 0

    private var takePhotoVideoPath: String? = null

    private val sms: String
    private var fragment: MessageListFragment? = null
    private val linkLyt: LinearLayout
    private val linkTitle: TextView
    private var bottomMenu: ChatBottomMenu? = null
    private val paint: Paint
    internal var emojiView: EmojiPopup? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Inside this class, parent refers to this field, not View.getParent(). Call getParent()
     * explicitly to reach the view's actual parent in the hierarchy.
     */
    private var parent: FrameLayout? = null
    private val attachIcon: ImageView
    private var planNameTv: TextView? = null
    private var micDrawable: Drawable? = null
    private val attachImage: ImageView
    private val sendButton: ImageView
    private val rect: RectF
    private val attachText: ChatTextView
    /**
     * Like chatEditText, activity throws UninitializedPropertyAccessException if it is read before
     * it is set.
     */
    internal lateinit var activity: FragmentActivity
    private var planPriceTv: TextView? = null
    private var startedDraggingX = -1f
    private var isDm = false
    private var recordInterfaceState = 0
    private var runningAnimationType = 0
    private var channel: ChannelObject? = null
    private var distCanMove = 0f
    private var previewEnabled = false
    private var planIcon: ImageView? = null
    private var recordingAudioVideo = false
    private var recordAudioVideoRunnableStarted = false
    private val recordAudioVideoRunnable: Runnable
    private var delegate: ChatEnterViewDelegate? = null
    private val attachButton: ImageView
    private var recordCircle: RecordCircle? = null
    private val attachName: TextView
    private val userNamesLyt: LinearLayout
    private val edtProgressView: ProgressBar
    internal val smsLyt: LinearLayout
    private val smsNumberTv: TextView
    private val paintRecord: Paint
    private val redDotPaint: Paint
    private var planNumberTv: TextView? = null
    private var slideText: LinearLayout? = null
    private var runningAnimation: AnimatorSet? = null

    private var sendSms = false
    private var isEdited = false

    private val linkLine: View
    private val smsSymbolTv: TextView
    private val attachLine: View
    private val recordTimeText: TextView
    private val recordPanel: FrameLayout
    private val linkText: ChatTextView
    private val attachLyt: LinearLayout
    private var smsNumber: String? = null
    private var attachedMessage: MessageObject? = null
    private val smsCountTv: TextView
    private val recordDot: RecordDot
    private var lastLink: String? = null
    private var canPayment = false
    private var calledRecordRunnable = false
    internal var gifProcess = false
    private var sendPayment = false
    private var audioVideoButtonContainer: FrameLayout? = null
    private var runningAnimationAudio: AnimatorSet? = null
    internal var planRoutes: List<ChatPlanRoute>? = null
    private var planLine: View? = null
    private val planLyt: LinearLayout
    private val GALLERY: Int
    private val CAPTURE: Int
    private val CONTACT: Int
    private val FILE: Int
    private val VIDEO: Int
    private val MONO: Int
    private val ITALIC: Int
    private val UNDER: Int
    private val BOLD: Int
    private val STRIKE: Int
    internal val TAG: String
    private var isPaused = false
    private var lastTypingTimeSend: Long = 0
    private var selectedPhotos: ArrayList<ChatImageUtils.PhotoEntry>? = null
    private var selectedRoute: ChatPlanRoute? = null
    private var planNumber: String? = null
    private var sendMedia = false
    private val theme: Theme
    /**
     * Disposing bag disposes every subscription added to it. Anything added after dispose() is
     * disposed immediately, so use clear() instead if the bag must stay usable.
     */
    private val bag = CompositeDisposable()
}
