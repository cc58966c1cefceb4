/*
 * Builds the chat composer: the constructor stacks optional rows (mention suggestions, link
 * preview, reply or edit, SMS plan, SMS recipient) above a text field with attach, emoji, send and
 * hold-to-record buttons, and puts a record circle into the host FrameLayout. Typed text goes
 * through a debounced Rx stream into textChanged, which drives typing actions, mentions, SMS mode
 * and link previews. Send paths turn text, spans, reply id and picked media into
 * ChatEnterViewDelegate calls. Recording starts from the mic touch listener, and
 * AppNotificationCenter events then flip recordingAudioVideo and call updateRecordInterface. Hosts
 * call setUpPopups first, forward results and lifecycle calls, and finish with onDestroy.
 */
package nexus.chatui.widgets.chat

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chat.chatKit
import nexus.chat.extentions.getSystemSender
import nexus.chat.getChatKit
import nexus.chat.methods.LinkPreview
import nexus.chat.methods.TenorMedia
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatConstants
import nexus.chatui.ChatPlanRoute
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.chat.MapActivity
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.helpers.SelectFileActivity
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.AppMediaController
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.MaxHeightScrollView
import nexus.chatui.widgets.emoji.ui.EmojiPopup
import nexus.chatui.widgets.mention.CustomFontSpan
import nexus.chatui.widgets.mention.MentionEditText
import nexus.chatui.widgets.rows.RowUserNameItem
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.core.util.UIObserver
import nexus.core.util.formattedAmount

/**
 * The chat input bar: the link, reply, plan and SMS rows, the text field, the emoji and
 * send buttons and the voice-record panel.
 */
class ChatEnterView(
    private var parent: FrameLayout,
    private var channel: ChannelObject?,
    private var fragment: MessageListFragment
) : FrameLayout(fragment.requireContext()),
    ChatBottomMenu.ChatBottomMenuDelegate, AppNotificationCenter.AppNotificationCenterDelegate {

    /**
     * LOCATION is public, unlike the other request codes. onActivityResult matches it and reads
     * the result's "address", "lat" and "lng" extras.
     */
    companion object {
        val LOCATION = 8
    }

    val TAG = "ChatEnterView"
    /**
     * Request codes passed to startActivityForResult or the picker helpers and matched in
     * onActivityResult. They share one number space with LOCATION, so each value must stay
     * distinct.
     */
    private val GALLERY = 1
    private val VIDEO = 2
    private val FILE = 3
    private val CONTACT = 4
    private val CAPTURE = 6
    /**
     * Item ids for the formatting entries added to the text-selection menu. onActionItemClicked
     * maps each id back to the span it applies.
     */
    private val MONO = 11
    private val ITALIC = 22
    private val UNDER = 33
    private val BOLD = 44
    private val STRIKE = 55

    /**
     * Prefix that switches the composer into SMS mode. textChanged matches it in any letter case.
     * sendMessage and calculateSmsCount strip only its exact upper and lower case forms.
     * onSMSClick removes it only when the text starts with it exactly.
     */
    private val sms = "@SMS"
    /**
     * Shared by RecordDot, which sets its color and fades its alpha, and by RecordCircle, which
     * draws the lock bar with it at full alpha. Both change its alpha, so each one sets alpha
     * before drawing.
     */
    private val redDotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var activity: FragmentActivity = this.fragment.requireActivity()
    /**
     * Starts as true, so checkSendButton swaps the send and mic buttons without animation until
     * onResume runs.
     */
    private var isPaused = true

    private var bottomMenu: ChatBottomMenu? = null
    var emojiView: EmojiPopup? = null

    /**
     * Photos picked in the emoji popup's gallery. When the list is non-empty it takes precedence
     * over text in sendMessage, and checkSendButton counts it as content to send.
     */
    private var selectedPhotos = ArrayList<ChatImageUtils.PhotoEntry>()
    /**
     * -1 means there is no drag anchor yet. The move handler sets it once the finger reaches the
     * slide-to-cancel label, and measures the slide from that point.
     */
    private var startedDraggingX = -1f

    /**
     * The message being replied to or edited. Its id is the reply id passed with each send.
     * isEdited tells the two uses apart.
     */
    private var attachedMessage: MessageObject? = null
    private var sendMedia = true
    /**
     * Turned off when the user closes the link row. That stops new previews and makes
     * checkLinkPreview clear linkPreview. sendMessage turns it back on after a text send.
     * getMentions reads it to mark the first URL as URL_PREVIEW.
     */
    private var previewEnabled = true
    /**
     * SMS routes for the current number. An empty list means none are loaded: loadSmsPlans fetches
     * only while it is empty, so hideSmsLyt and a number change clear it to force a new load.
     */
    var planRoutes: List<ChatPlanRoute> = emptyList()
    private val theme = Theme
    /**
     * Holds the link-preview and GIF requests. onDestroy disposes all of them at once.
     */
    private val bag = CompositeDisposable()

    /**
     * Holds either the mention suggestions or the single send-SMS shortcut. Its rows are removed
     * and rebuilt on each search.
     */
    private val userNamesLyt: LinearLayout
    private val linkLyt: LinearLayout
    private val linkTitle: TextView
    private val linkText: ChatTextView
    private val linkLine: View

    private val attachLyt: LinearLayout
    private val attachIcon: ImageView
    private val attachImage: ImageView
    private val attachName: TextView
    private val attachText: ChatTextView

    private val planLyt: LinearLayout
    private var planIcon: ImageView
    private var planNameTv: TextView
    private var planNumberTv: TextView
    private var planPriceTv: TextView
    private var planLine: View

    val smsLyt: LinearLayout
    private val smsNumberTv: TextView
    private val smsCountTv: TextView
    private val smsSymbolTv: TextView
    /**
     * sendSms and sendPayment mirror the flags given to setPermissions. canPayment is filled by a
     * background check in init. While smsNumber is null, every SMS path stays off.
     */
    private var sendSms = false
    private var sendPayment = false
    private var canPayment = false
    private var smsNumber: String? = null

    private val attachLine: View

    private val attachButton: ImageView
    private val emojiButton: ImageView

    private val recordPanel: FrameLayout
    private lateinit var slideText: LinearLayout

    private val recordDot: RecordDot
    private val recordTimeText: TextView
    private lateinit var audioVideoButtonContainer: FrameLayout
    private lateinit var recordCircle: RecordCircle

    private val sendButton: ImageView
    private val edtProgressView: ProgressBar
    /**
     * True only between setEditMessage for a non-SMS message and closeAttachedMessage. While it is
     * true, the send button saves an edit instead of sending.
     */
    private var isEdited = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintRecord = Paint(Paint.ANTI_ALIAS_FLAG)

    private var recordAudioVideoRunnableStarted: Boolean = false
    private var recordingAudioVideo: Boolean = false
    private var calledRecordRunnable = false
    private val rect = RectF()

    /**
     * Starts voice recording when the mic is pressed. It first resets the lock indicator and slide
     * label, then stops when checkRecordAudioPermission (request code 55) returns false. Otherwise
     * it clears the drag anchor, starts recording for the channel and stops the parent from
     * intercepting touches, so the slide gesture keeps reaching the button. The recording panel
     * appears once AudioRecordingStarted sets recordingAudioVideo.
     */
    private val recordAudioVideoRunnable = Runnable {
        if (delegate != null && fragment.activity != null) {
            // Marks that a recording was started, so a later UP, or a DOWN in the locked state,
            // knows it has to stop it.
            calledRecordRunnable = true
            recordAudioVideoRunnableStarted = false
            // 10000f is the reset value that setLockTranslation looks for. It clears the locked
            // state and both translations.
            recordCircle.setLockTranslation(10000f)
            slideText.alpha = 1.0f
            slideText.translationY = 0.0f

            if (!AppPermissionUtils.checkRecordAudioPermission(
                    fragment,
                    55
                )
            ) {
                return@Runnable
            }
            startedDraggingX = -1f
            AppMediaController.getInstance().startRecording(channel?.id)
            updateRecordInterface()
            audioVideoButtonContainer.parent.requestDisallowInterceptTouchEvent(
                true
            )
        }
    }

    /**
     * How far, in pixels, the finger may slide left of the mic button before the recording is
     * cancelled. It is recomputed from the panel width when dragging starts. It is capped at
     * dp(80), and results of zero or below fall back to dp(80).
     */
    private var distCanMove = Theme.dp(80f).toFloat()

    lateinit var chatEditText: MentionEditText
    var delegate: ChatEnterViewDelegate? = null
    /**
     * True for direct or saved chats. It switches textChanged from mention lookup to the SMS
     * shortcut handling.
     */
    private var isDm = false
    /**
     * 0 while the record panel is hidden or hiding, 1 while it is shown or showing.
     * updateRecordInterface returns early when asked for the state it is already in.
     */
    private var recordInterfaceState = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private var lastTimeString: String? = null
    /**
     * lastTypingSendTime holds the recording second at which the last recordingAudio action was
     * sent. lastTypingTimeSend holds the wall-clock millisecond of the last typing action.
     */
    private var lastTypingSendTime: Long = 0
    private var lastTypingTimeSend: Long = 0
    /**
     * Output file path chosen before the camera is launched. onActivityResult reads it for CAPTURE
     * and as the fallback for VIDEO, then clears it.
     */
    private var takePhotoVideoPath: String? = null
    /**
     * linkPreview is the preview attached to the next text send. lastLink is the URL last
     * requested, which stops the same URL from being fetched again on every keystroke.
     */
    private var linkPreview: MessageObject.LinkPreview? = null
    private var lastLink: String? = null
    /**
     * Set while a GIF page request is running. onGifNext skips further page requests while it is
     * true.
     */
    internal var gifProcess = false
    private var gifRequest: Disposable? = null
    private var runningAnimation: AnimatorSet? = null
    /**
     * 1 while animating toward the send button, 2 toward the mic button, 0 when idle.
     * checkSendButton returns early when the requested direction is already running.
     */
    private var runningAnimationType = 0
    private var runningAnimationAudio: AnimatorSet? = null
    /**
     * Filled by setPlan and passed to needSendSms. Without a selectedRoute, sendMessage shows the
     * plan-not-found alert instead of sending.
     */
    private var selectedRoute: ChatPlanRoute? = null
    private var planNumber: String? = null
    private var micDrawable: Drawable? = null

    /**
     * Registers for the six notifications handled in receivedNotification. onDestroy removes them,
     * so every new addObserver here needs a matching removal there.
     */
    init {

        isFocusable = true
        isFocusableInTouchMode = true
        setWillNotDraw(false)
        AppNotificationCenter.getInstance().addObserver(
            this,
            AppNotificationCenter.AudioRecordingError
        )
        AppNotificationCenter.getInstance().addObserver(
            this,
            AppNotificationCenter.AudioRecordingProgressChanged
        )
        AppNotificationCenter.getInstance().addObserver(
            this,
            AppNotificationCenter.AudioRecordingStarted
        )
        AppNotificationCenter.getInstance().addObserver(
            this,
            AppNotificationCenter.AudioRecordingStopped
        )
        AppNotificationCenter.getInstance().addObserver(
            this,
            AppNotificationCenter.AudioRecordingSend
        )
        AppNotificationCenter.getInstance().addObserver(
            this,
            AppNotificationCenter.PhotoAlbumsLoaded
        )

        // Rows are added to mainLyt from top to bottom: divider, member suggestions, link preview,
        // divider, reply or edit row, SMS plan row, divider, SMS recipient row, divider, then the
        // input row. LayoutTransition animates the rows as their visibility changes.
        setBackgroundColor(theme.getColor(Theme.key_whiteBackground))

        val mainLyt = LinearLayout(activity)
        mainLyt.layoutTransition = LayoutTransition()
        mainLyt.orientation = LinearLayout.VERTICAL
        addView(
            mainLyt,
            ViewUtils.frameNoDp(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
        )

        val bgView = View(activity)
        bgView.setBackgroundColor(theme.getColor(Theme.key_dividerGrey))
        mainLyt.addView(
            bgView,
            ViewGroup.LayoutParams.MATCH_PARENT, 1
        )

        val p5 = dp(5f)
        val p10 = dp(10f)
        val font = Theme.font_2
        // MaxHeightScrollView limits the height of the list that showMembers and showDmActions
        // fill.
        val userScroll = MaxHeightScrollView(activity)
        mainLyt.addView(userScroll, ViewUtils.linearMatchWrap())

        userNamesLyt = LinearLayout(activity)
        userNamesLyt.setBackgroundColor(theme.getColor(Theme.key_emojiBackground))
        userScroll.addView(userNamesLyt, ViewUtils.scrollMatchWrap())
        userNamesLyt.orientation = LinearLayout.VERTICAL
        userNamesLyt.visibility = GONE

        linkLyt = LinearLayout(activity)
        mainLyt.addView(linkLyt, ViewUtils.linearMatchWrap())
        linkLyt.visibility = GONE
        linkLyt.gravity = Gravity.CENTER_VERTICAL
        linkLyt.orientation = LinearLayout.HORIZONTAL
        linkLyt.setPadding(p5, p5, 0, p5)
        // The empty listener makes the row clickable, so taps on it are consumed by the row
        // itself.
        linkLyt.setOnClickListener { v: View? -> }

        val rpIcon = ImageView(activity)
        val rpLp = ViewUtils.linearParams(30, 30)
        rpLp.setMargins(p5, 0, p10, 0)
        linkLyt.addView(rpIcon, rpLp)
        rpIcon.setImageResource(R.drawable.ic_link)
        rpIcon.setPadding(p5, 0, p5, 0)
        rpIcon.setColorFilter(theme.getColor(Theme.key_primaryColor))

        val linkTextLyt = LinearLayout(activity)
        linkTextLyt.orientation = LinearLayout.VERTICAL
        linkTextLyt.setPadding(p5, 0, p5, 0)
        val txLp = ViewUtils.linearMatchWrap()
        txLp.weight = 1f
        linkLyt.addView(linkTextLyt, txLp)

        linkTitle = TextView(activity)
        linkTextLyt.addView(linkTitle, ViewUtils.linearMatchWrap())
        linkTitle.setText(NCPCore.applicationName)
        linkTitle.setTextColor(theme.getColor(Theme.key_primaryColor))
        linkTitle.setTypeface(font, Typeface.BOLD)
        linkTitle.setSingleLine(true)
        linkTitle.setEllipsize(TextUtils.TruncateAt.END)
        linkTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        linkText = ChatTextView(activity)
        linkTextLyt.addView(linkText, ViewUtils.linearMatchWrap())
        linkText.setTextColor(theme.getColor(Theme.key_rowTextBlack))
        linkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        linkText.setSingleLine(true)
        linkText.setMaxLines(1)
        linkText.setEllipsize(TextUtils.TruncateAt.END)
        linkText.setText(R.string.link)

        val linkClose = ImageView(activity)
        linkClose.setImageResource(R.drawable.ic_close)
        linkClose.setColorFilter(theme.getColor(Theme.key_primaryColor))
        linkClose.isClickable = true
        linkClose.isFocusable = true
        linkClose.setPadding(Theme.dp(9f), 0, Theme.dp(9f), 0)
        linkClose.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        linkLyt.addView(linkClose, ViewUtils.linearParams(40, 40))
        linkClose.setOnClickListener(OnClickListener {
            // Closing the preview also stops further previews until sendMessage re-enables them
            // after the next text send.
            previewEnabled = false
            closeLink()
        })

        linkLine = View(activity)
        linkLine.visibility = GONE
        linkLine.setBackgroundColor(theme.getColor(Theme.key_dividerGrey))
        mainLyt.addView(
            linkLine, ViewGroup.LayoutParams.MATCH_PARENT, 1
        )

        attachLyt = LinearLayout(activity)
        mainLyt.addView(attachLyt)
        attachLyt.visibility = GONE
        attachLyt.gravity = Gravity.CENTER_VERTICAL
        attachLyt.orientation = LinearLayout.HORIZONTAL
        attachLyt.setPadding(p5, p5, 0, p5)

        // Tapping the reply row asks the delegate to select the replied message. Nothing happens
        // when no message is attached.
        attachLyt.setOnClickListener {
            replyMsgId?.let { msgId ->
                delegate?.needSelectMessage(msgId)
            }
        }

        attachIcon = ImageView(activity)
        attachLyt.addView(attachIcon, rpLp)
        attachIcon.setImageResource(R.drawable.ic_reply)
        attachIcon.setColorFilter(theme.getColor(Theme.key_primaryColor))

        attachImage = ImageView(activity)
        val imLp = ViewUtils.linearParams(40, 40)
        imLp.setMargins(0, 0, 0, 0)
        attachLyt.addView(attachImage, imLp)
        attachImage.visibility = GONE

        val attachTextLyt = LinearLayout(activity)
        attachTextLyt.orientation = LinearLayout.VERTICAL
        attachTextLyt.setPadding(p5, 0, p5, 0)
        attachLyt.addView(attachTextLyt, txLp)

        attachName = TextView(activity)
        attachTextLyt.addView(attachName)
        attachName.setText(R.string.reply)
        attachName.setTextColor(theme.getColor(Theme.key_primaryColor))
        attachName.setTypeface(font, Typeface.BOLD)
        attachName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        attachText = ChatTextView(activity)
        attachTextLyt.addView(attachText)
        attachText.setTextColor(theme.getColor(Theme.key_rowTextBlack))
        attachText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        attachText.setSingleLine(true)
        attachText.setMaxLines(1)
        attachText.setEllipsize(TextUtils.TruncateAt.END)
        attachText.setText(R.string.message)

        val closeReply = ImageView(activity)
        closeReply.setImageResource(R.drawable.ic_close)
        closeReply.setColorFilter(theme.getColor(Theme.key_primaryColor))
        closeReply.isClickable = true
        closeReply.isFocusable = true
        closeReply.setPadding(Theme.dp(9f), 0, Theme.dp(9f), 0)
        closeReply.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        attachLyt.addView(closeReply, ViewUtils.linearParams(40, 40))
        closeReply.setOnClickListener(OnClickListener { v: View? ->
            closeAttachedMessage(
                false
            )
        })

        val planContainer = LinearLayout(activity)
        planContainer.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(theme.getColor(Theme.key_emojiBackground))
            visibility = GONE
            setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        }
        planLyt = planContainer
        mainLyt.addView(planLyt, ViewUtils.linearParams(-1, Theme.dp(50f), 0.0f))
        // The plan picker reports a plan id, title, icon and number. setPlan gets isPackage true
        // when the matching route in planRoutes has a null route, or when no route matches, and
        // then it shows the package allowance instead of a rate.
        planLyt.setDebounceClickListener {

            // Nothing happens until an SMS number is set. The chosen plan is shown as setPlan
            // shows the first route.
            smsNumber?.let { number ->
                ChatUiController.delegate?.selectSmsPlan(
                    fragment,
                    number
                ) { planId, title, icon, planNumber ->
                    planId?.let { setPlan(it, title, icon, planNumber, planRoutes.firstOrNull { r -> r.profilePlanId() == it }?.route == null) }
                }

            }

        }

        planIcon = ImageView(activity)
        planLyt.addView(planIcon, ViewUtils.linearParams(40, 40))
        planIcon.setImageResource(R.drawable.no_chats_icon)

        planNameTv = TextView(activity).apply {
            setTextColor(theme.getColor(Theme.key_rowTextBlack))
            textSize = 14.0f
            setTypeface(Theme.font_2, Typeface.BOLD)
            text = NCPCore.applicationName
            isSingleLine = true
            ellipsize = android.text.TextUtils.TruncateAt.END
        }

        planNumberTv = TextView(activity).apply {
            setTextColor(Theme.getColor(Theme.key_greyColor))
            textSize = 14.0f
            setTypeface(Theme.font_2)
            isSingleLine = true
            ellipsize = android.text.TextUtils.TruncateAt.END
        }

        val nameLyt = LinearLayout(activity)
        nameLyt.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        }
        planLyt.addView(nameLyt, ViewUtils.linearParams(0, -2, 1.0f))
        nameLyt.addView(planNameTv, ViewUtils.linearMatchWrap())
        nameLyt.addView(planNumberTv, ViewUtils.linearMatchWrap())

        planPriceTv = TextView(activity)
        planPriceTv.setTextColor(Theme.getColor(Theme.key_primaryColor))
        planPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        planPriceTv.setTypeface(Theme.font_2, Typeface.BOLD)
        planPriceTv.gravity = Gravity.CENTER
        planLyt.addView(planPriceTv, ViewUtils.linearParams(0, -2, 0.2f))

        val planArrow = ImageView(activity)
        planLyt.addView(planArrow, ViewUtils.linearParams(20, 20))
        planArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
        planArrow.setColorFilter(theme.getColor(Theme.key_greyColor))

        planLine = View(context).apply {
            visibility = GONE
            setBackgroundColor(theme.getColor(Theme.key_dividerGrey))
        }
        mainLyt.addView(planLine, ViewGroup.LayoutParams.MATCH_PARENT, 1)

        smsLyt = LinearLayout(activity)
        mainLyt.addView(smsLyt)
        smsLyt.visibility = GONE
        smsLyt.gravity = Gravity.CENTER_VERTICAL
        smsLyt.orientation = LinearLayout.HORIZONTAL
        smsLyt.setPadding(p10, p5, p10, p5)
        smsLyt.setBackgroundColor(theme.getColor(Theme.key_emojiBackground))

        val toLyt = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            smsLyt.addView(this, ViewUtils.linearWrapWrap())
        }

        TextView(context).apply {
            setText(R.string.to)
            setPadding(0, 0, p5, 0)
            setTextColor(theme.getColor(Theme.key_rowTextBlack))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            toLyt.addView(this, ViewUtils.linearWrapWrap())
        }

        smsNumberTv = TextView(activity).apply {
            toLyt.addView(this, ViewUtils.linearWrapWrap())
            isSingleLine = true
            setTextColor(theme.getColor(Theme.key_primaryColor))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            isClickable = true
            setBackgroundResource(ViewUtils.selectableResId(this@ChatEnterView.context))
            // Tapping the number opens a picker only when the channel owner has more than one
            // phone; with one or none, nothing happens. The chosen number goes through e164Number.
            // The routes are cleared because loadSmsPlans skips loading while planRoutes is
            // non-empty.
            setDebounceClickListener {
                val channelPhoneNumbers =
                    channel?.owner?.phones?.map { SelectMenuItem(it.number) } ?: listOf()

                if (channelPhoneNumbers.size > 1) {
                    val dialog = SelectMenuSheet(
                        activity,
                        this@ChatEnterView.context.getString(R.string.select_number),
                        ArrayList(channelPhoneNumbers)
                    )
                    dialog.showDialog { pos ->
                        val num = channelPhoneNumbers[pos].name.e164Number()
                        text = num.toDisplayNumber()
                        smsNumber = num
                        planRoutes = emptyList()
                        selectedRoute = null
                        loadSmsPlans(num)
                    }
                }
            }
        }

        ImageView(activity).apply {
            smsLyt.addView(this, ViewUtils.linearParams(18, 18).apply { setMargins(p5, 0, p5, 0) })
            setImageResource(R.drawable.ic_arrow_down)
            setColorFilter(theme.getColor(Theme.key_primaryColor))
        }

        // A zero-width view with weight 1 pushes the part count and remaining-characters labels to
        // the right edge.
        smsLyt.addView(View(context), ViewUtils.linearParams(0, 1, 1f))

        // Shows the number of SMS parts. calculateSmsCount makes it visible only for two or more
        // parts.
        smsCountTv = TextView(activity)
        smsLyt.addView(smsCountTv, ViewUtils.linearWrapWrap().apply { setMargins(0, 0, p5, 0) })
        smsCountTv.text = "0"
        smsCountTv.isSingleLine = true
        smsCountTv.visibility = GONE
        smsCountTv.gravity = Gravity.CENTER
        smsCountTv.minWidth = dp(20f)
        smsCountTv.minHeight = dp(20f)
        smsCountTv.background = ViewUtils.getCircle(theme.getColor(Theme.key_primaryColor))
        smsCountTv.setTextColor(0xFFFFFFFF.toInt())
        smsCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)


        // Shows how many characters are still free in the current parts, as calculated by
        // calculateSmsCount.
        smsSymbolTv = TextView(activity)
        smsLyt.addView(smsSymbolTv, ViewUtils.linearWrapWrap().apply { setMargins(0, 0, p5, 0) })
        smsSymbolTv.setTextColor(theme.getColor(Theme.key_rowTextBlack))
        smsSymbolTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        ImageView(activity).apply {
            visibility = GONE
            setImageResource(R.drawable.ic_dollar)
            setColorFilter(theme.getColor(Theme.key_primaryColor))
            val lp = ViewUtils.linearParams(23, 23)
            lp.setMargins(p5, 0, p10, 0)
            smsLyt.addView(this, lp)
        }

        val smsCost = TextView(activity)
        smsLyt.addView(smsCost, ViewUtils.linearWrapWrap())
        smsCost.text = "$0.00"
        smsCost.isSingleLine = true
        smsCost.visibility = View.GONE
        smsCost.setTextColor(theme.getColor(Theme.key_rowTextBlack))
        smsCost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        attachLine = View(activity)
        attachLine.visibility = GONE
        attachLine.setBackgroundColor(theme.getColor(Theme.key_dividerGrey))
        mainLyt.addView(attachLine, ViewGroup.LayoutParams.MATCH_PARENT, 1)

        val frameParams: LinearLayout.LayoutParams

        val containerLyt = LinearLayout(activity)
        containerLyt.setPadding(0, dp(2f), 0, dp(2f))
        containerLyt.orientation = LinearLayout.HORIZONTAL
        mainLyt.addView(
            containerLyt,
            ViewUtils.linearMatchWrap()
        )

        val frameLayout = FrameLayout(activity)
        frameParams = ViewUtils.linearParams(0, -2, 1.0f)

        containerLyt.addView(frameLayout, frameParams)

        attachButton = ImageView(activity)
        attachButton.setImageResource(R.drawable.ic_attach_file_black_24dp)
        attachButton.setPadding(dp(13f), 0, dp(13f), 0)
        attachButton.setColorFilter(
            ContextCompat.getColor(
                activity,
                R.color.color_chat_enter_items
            )
        )
        attachButton.setBackgroundResource(
            ViewUtils.selectableBorderlessId(activity)
        )
        frameLayout.addView(
            attachButton,
            ViewUtils.frameParams(
                48,
                48,
                Gravity.BOTTOM or Gravity.START
            )
        )

        // The bottom menu offers media only when sendMedia is set, SMS only when it is allowed and
        // a number is known, and payments only when they are allowed and canPayment came back
        // true. bottomMenu stays null until setUpPopups, so the button does nothing before that.
        attachButton.setOnClickListener {
            ViewUtils.hideSoftKeyboard(activity, chatEditText)

            bottomMenu?.show(sendMedia, sendSms && smsNumber != null, sendPayment && canPayment)
        }

        val textSize = ChatUiUtils.getMsgTextSize()
        chatEditText = ChatEnterEditText(this, activity)

        chatEditText.setHashtagEnabled(false)
        chatEditText.setHyperlinkEnabled(false)
        chatEditText.setMentionColor(theme.getColor(Theme.key_primaryColor))
        chatEditText.setBackgroundDrawable(null)
        chatEditText.setTextColor(theme.getColor(Theme.key_rowTextBlack))
        chatEditText.setHintTextColor(0xffb2b2b2.toInt())
        chatEditText.setBackgroundColor(theme.getColor(Theme.key_whiteBackground))
        chatEditText.setHint(resources.getString(R.string.type_message))
        // No fullscreen extract UI in landscape
        chatEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI)
        chatEditText.setInputType(
            chatEditText.getInputType() or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        )
        // Input is capped at 5000 characters, and the filter cuts off longer pastes.
        chatEditText.setFilters(
            arrayOf<InputFilter>(
                InputFilter.LengthFilter(5000)
            )
        ) // Set a max value
        chatEditText.setMinHeight(Theme.dp(48f))
        chatEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())

        val params = ViewUtils.frameMatchWrap(Gravity.BOTTOM)
        // The margins leave room for the 48dp attach button on the left and the 38dp emoji button
        // on the right, which share this FrameLayout.
        params.setMargins(Theme.dp(48f), 0, Theme.dp(38f), 0)
        frameLayout.addView(chatEditText, params)

        // Tapping the field while the emoji popup is open dismisses the popup.
        chatEditText.setOnClickListener {
            if (emojiView != null && emojiView!!.isShowing) {
                emojiView!!.dismiss()
            }
        }

        // ChatEnterTextWatcher pushes each text change into the stream. debounce waits for 150 ms
        // without changes, and distinctUntilChanged drops repeats, so textChanged runs once per
        // pause in typing, on the main thread.
        Observable.create<String> { sub ->
            chatEditText.addTextChangedListener(ChatEnterTextWatcher(this, sub))
        }
            .debounce(150, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text: String -> textChanged(text) }

        chatEditText.setCustomSelectionActionModeCallback(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                try {
                    // New items are ordered after the items already in the menu. Each title is
                    // drawn in the style it applies, so the menu previews the effect.
                    val order = if (menu.size() > 0) menu.size() - 1 else 0

                    val monoTitle = SpannableString(activity.getString(R.string.monospace))
                    monoTitle.setSpan(
                        CustomFontSpan(
                            ChatUiUtils.getCodeFont()
                        ),
                        0,
                        monoTitle.length,
                        0
                    )
                    val boldTitle = SpannableString(activity.getString(R.string.bold))
                    boldTitle.setSpan(StyleSpan(Typeface.BOLD), 0, boldTitle.length, 0)
                    val italicTitle = SpannableString(activity.getString(R.string.italic))
                    italicTitle.setSpan(StyleSpan(Typeface.ITALIC), 0, italicTitle.length, 0)
                    val underlineTitle = SpannableString(activity.getString(R.string.underline))
                    underlineTitle.setSpan(MyUnderlineSpan(), 0, underlineTitle.length, 0)
                    val strikeTitle = SpannableString(activity.getString(R.string.strike))
                    strikeTitle.setSpan(StrikethroughSpan(), 0, strikeTitle.length, 0)

                    menu.add(Menu.NONE, MONO, order, monoTitle)
                    menu.add(Menu.NONE, BOLD, order + 1, boldTitle)
                    menu.add(Menu.NONE, ITALIC, order + 2, italicTitle)
                    menu.add(Menu.NONE, UNDER, order + 3, underlineTitle)
                    menu.add(Menu.NONE, STRIKE, order + 4, strikeTitle)
                } catch (exp: Exception) {
                    Logger.log(
                        TAG + ".createActionMenu",
                        exp.message ?: "", true
                    )
                }
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Returning false tells the framework the menu was not changed.
                return false
            }

            // Each formatting item copies the current text into a SpannableStringBuilder, adds the
            // matching span over the selection, writes the text back and puts the cursor at the
            // end of the selection. Writing the text back also feeds the text watcher. Unknown ids
            // return false, so the framework handles its own items.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                val editable =
                    SpannableStringBuilder(chatEditText.text)
                val start = chatEditText.selectionStart
                val end = chatEditText.selectionEnd
                if (item.getItemId() == MONO) {
                    editable.setSpan(
                        CustomFontSpan(ChatUiUtils.getCodeFont()),
                        start,
                        end,
                        1
                    )
                    chatEditText.setText(editable)
                    chatEditText.setSelection(end)
                    return true
                } else if (item.getItemId() == BOLD) {
                    editable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        1
                    )
                    chatEditText.setText(editable)
                    chatEditText.setSelection(end)
                    return true
                } else if (item.getItemId() == ITALIC) {
                    editable.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        start,
                        end,
                        1
                    )
                    chatEditText.setText(editable)
                    chatEditText.setSelection(end)
                    return true
                } else if (item.getItemId() == UNDER) {
                    editable.setSpan(MyUnderlineSpan(), start, end, 1)
                    chatEditText.setText(editable)
                    chatEditText.setSelection(end)
                    return true
                } else if (item.getItemId() == STRIKE) {
                    editable.setSpan(StrikethroughSpan(), start, end, 1)
                    chatEditText.setText(editable)
                    chatEditText.setSelection(end)
                    return true
                }
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {}
        })

        emojiButton = ImageView(activity)
        emojiButton.setScaleType(ImageView.ScaleType.CENTER)
        emojiButton.setImageResource(R.drawable.ic_emoji)
        emojiButton.setPadding(p5, 0, p5, 0)
        emojiButton.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    activity,
                    R.color.color_chat_enter_items
                ), PorterDuff.Mode.MULTIPLY
            )
        )
        emojiButton.setBackgroundResource(
            ViewUtils.selectableBorderlessId(activity)
        )
        frameLayout.addView(
            emojiButton,
            ViewUtils.frameParams(
                38,
                48,
                Gravity.BOTTOM or Gravity.RIGHT
            )
        )
        emojiButton.setOnClickListener(OnClickListener { v: View? ->
            emojiView?.toggle()
        })

        recordPanel = FrameLayout(
            activity
        )
        recordPanel.visibility = View.GONE
        recordPanel.setBackgroundColor(theme.getColor(Theme.key_blockView))
        frameLayout.addView(recordPanel, FrameLayout.LayoutParams(-1, dp(48f), Gravity.BOTTOM))
        // Consumes every touch on the record panel, so the text field and buttons under it cannot
        // be used while recording.
        recordPanel.setOnTouchListener(OnTouchListener { view, motionEvent -> true })

        slideText = LinearLayout(activity)
        slideText.orientation = LinearLayout.HORIZONTAL
        slideText.gravity = Gravity.CENTER_VERTICAL
        val slideTextLp = ViewUtils.frameWrapWrap(Gravity.CENTER_VERTICAL)
        slideTextLp.setMargins(dp(30f), 0, 0, 0)
        recordPanel.addView(slideText, slideTextLp)

        val imageView = ImageView(activity)
        imageView.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp)
        imageView.setColorFilter(
            ContextCompat.getColor(
                activity,
                R.color.color_chat_enter_items_text
            )
        )
        slideText.addView(imageView, ViewUtils.linearWrapWrap())

        val textView = TextView(activity)
        textView.setText(resources.getString(R.string.slide_to_cancel))
        textView.setSingleLine(true)
        textView.setPadding(dp(15f), 0, 0, 0)
        textView.setTextColor(theme.getColor(Theme.key_greyColor))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)

        val slideLabelLp = ViewUtils.linearWrapWrap()
        slideLabelLp.gravity = Gravity.CENTER_VERTICAL
        slideLabelLp.leftMargin = dp(6f)
        slideText.addView(textView, slideLabelLp)

        val recordTimeLyt = LinearLayout(activity)
        recordTimeLyt.orientation = LinearLayout.HORIZONTAL
        recordTimeLyt.setPadding(dp(13f), 0, 0, 0)
        recordTimeLyt.setBackgroundColor(theme.getColor(Theme.key_blockView))
        recordPanel.addView(recordTimeLyt, ViewUtils.frameWrapWrap(Gravity.CENTER_VERTICAL))

        recordDot = RecordDot(
            activity
        )
        val recordDotLp = LinearLayout.LayoutParams(dp(11f), dp(11f))
        recordDotLp.gravity = Gravity.CENTER_VERTICAL
        recordDotLp.setMargins(0, 0, 0, 0)
        recordTimeLyt.addView(recordDot, recordDotLp)

        recordTimeText = TextView(activity)
        recordTimeText.setText("00:00")
        recordTimeText.setTextColor(theme.getColor(Theme.key_recordTime))
        recordTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        val recordTimeLp = ViewUtils.linearWrapWrap()
        recordTimeLp.gravity = Gravity.CENTER_VERTICAL
        recordTimeLp.setMargins(dp(6f), 0, 0, 0)
        recordTimeLyt.addView(recordTimeText, recordTimeLp)

        val sendButtonContainer = FrameLayout(activity)
        val sendButtonLp = LinearLayout.LayoutParams(dp(48f), dp(48f))
        sendButtonLp.gravity = Gravity.BOTTOM
        containerLyt.addView(sendButtonContainer, sendButtonLp)

        audioVideoButtonContainer = FrameLayout(activity)
        audioVideoButtonContainer.setBackgroundColor(theme.getColor(Theme.key_whiteBackground))
        audioVideoButtonContainer.setSoundEffectsEnabled(false)
        audioVideoButtonContainer.setBackgroundResource(
            ViewUtils.selectableBorderlessId(activity)
        )
        sendButtonContainer.addView(audioVideoButtonContainer, ViewUtils.frameParams(48, 48))
        // Hold-to-record handling. DOWN starts recording through the runnable, unless the circle
        // is in its locked state; then DOWN stops an active recording and returns false, so the
        // rest of that gesture is not delivered here. UP or CANCEL stops the recording once the
        // runnable has run. MOVE drives slide-to-cancel. view.onTouchEvent keeps the pressed
        // feedback, and returning true keeps the gesture coming here.
        audioVideoButtonContainer.setOnTouchListener(OnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                if (recordCircle.isSendButtonVisible) {
                    if (calledRecordRunnable) {
                        startedDraggingX = -1f
                        AppMediaController.getInstance().stopRecording(false)
                        recordingAudioVideo = false
                        updateRecordInterface()
                    }
                    return@OnTouchListener false
                }
                // The runnable is run directly rather than posted, so at UP the
                // calledRecordRunnable branch applies.
                recordAudioVideoRunnable.run()
            } else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                if (recordCircle.isSendButtonVisible) {
                    return@OnTouchListener false
                }
                if (recordAudioVideoRunnableStarted) {
                    AppUIController.cancelRunOnUIThread(recordAudioVideoRunnable)
                } else if (calledRecordRunnable) {
                    startedDraggingX = -1f
                    AppMediaController.getInstance().stopRecording(false)
                }
                recordingAudioVideo = false
                updateRecordInterface()
            } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                if (recordingAudioVideo) {
                    // x is relative to the mic container. A value below -distCanMove means the
                    // finger is more than distCanMove pixels left of the container's left edge,
                    // which cancels the recording and sends a cancel action.
                    var x = motionEvent.x
                    val y = motionEvent.y

                    if (recordCircle.isSendButtonVisible) {
                        return@OnTouchListener false
                    }

                    // Sliding left past distCanMove cancels the recording
                    if (x < -distCanMove) {
                        AppMediaController.getInstance().stopRecording(true)
                        recordingAudioVideo = false
                        updateRecordInterface()
                        if (delegate != null)
                            delegate!!.needSendAction(PublicMessage.MessageAction.cancel)
                    }

                    x += audioVideoButtonContainer.x
                    val params = slideText.layoutParams as FrameLayout.LayoutParams
                    // Once anchored, the label follows the finger and fades. Example at density 1
                    // with distCanMove 80: a 40 px slide left gives dist -40, leftMargin 30 - 40 =
                    // -10 and alpha 1 - 40/80 = 0.5. At 80 px or more, alpha stays at 0.
                    if (startedDraggingX != -1f) {
                        var dist = (x - startedDraggingX)
                        params.leftMargin = dp(30f) + dist.toInt()
                        slideText.layoutParams = params
                        var alpha = 1.0f + dist / distCanMove
                        if (alpha > 1) {
                            alpha = 1f
                        } else if (alpha < 0) {
                            alpha = 0f
                        }
                        slideText.alpha = alpha
                    }
                    // The anchor is set when the finger comes within 30dp of the label's right
                    // edge. distCanMove then becomes half of the width left after the label and a
                    // 48dp button. For a 400 px panel and a 200 px label at density 1, that is
                    // (400 - 200 - 48) / 2 = 76.
                    if (x <= slideText.getX() + slideText.getWidth() + dp(30f)) {
                        if (startedDraggingX == -1f) {
                            startedDraggingX = x
                            distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48f)) / 2.0f
                            if (distCanMove <= 0) {
                                distCanMove = dp(80f).toFloat()
                            } else if (distCanMove > dp(80f)) {
                                distCanMove = dp(80f).toFloat()
                            }
                        }
                    }
                    // Sliding back right past the resting margin snaps the label home, restores
                    // full alpha and drops the anchor, so the next approach sets a new one.
                    if (params.leftMargin > dp(30f)) {
                        params.leftMargin = dp(30f)
                        slideText.layoutParams = params
                        slideText.alpha = 1.0f
                        startedDraggingX = -1f
                    }
                }
            }
            view.onTouchEvent(motionEvent)
            true
        })

        val audioSendButton = ImageView(activity)
        audioSendButton.scaleType = ImageView.ScaleType.CENTER
        audioSendButton.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    activity,
                    R.color.color_chat_enter_items
                ), PorterDuff.Mode.MULTIPLY
            )
        )
        audioSendButton.setImageResource(R.drawable.ic_mic_black_24dp)
        audioVideoButtonContainer.addView(audioSendButton, ViewUtils.frameParams(48, 48))

        // The circle is added to the host FrameLayout rather than to this view, so it can extend
        // above the input bar. The negative right margin pushes part of it past the right edge.
        recordCircle = RecordCircle(activity)

        val circleParam = ViewUtils.frameParams(124, 194, Gravity.BOTTOM or Gravity.RIGHT)
        circleParam.setMargins(0, 0, Theme.dp(-36f), 0)

        parent.addView(
            recordCircle, circleParam
        )

        sendButton = ImageView(activity)
        sendButton.visibility = View.VISIBLE
        sendButton.setScaleType(ImageView.ScaleType.CENTER)
        sendButton.setColorFilter(theme.getColor(Theme.key_primaryColor))
        sendButton.setImageResource(R.drawable.ic_send)
        sendButton.setSoundEffectsEnabled(false)
        sendButton.setBackgroundResource(
            ViewUtils.selectableBorderlessId(activity)
        )

        sendButtonContainer.addView(sendButton, ViewUtils.frameParams(48, 48))

        // With a message attached, edit mode saves the edit. A reply, or an SMS edit, goes through
        // sendMessage, which passes attachedMessage along to needSendSms.
        sendButton.setOnClickListener {
            if (attachedMessage != null) {
                if (isEdited) saveEditedMessage()
                else {
                    sendMessage()
                }
            } else sendMessage()
        }

        // Spinner shown in place of the send button while an SMS send or a message edit is
        // pending.
        edtProgressView =
            ProgressBar(activity, null, android.R.attr.progressBarStyleSmall).apply {
                visibility = GONE
                sendButtonContainer.addView(this, ViewUtils.frameNoDp(-2, -2, Gravity.CENTER))
            }

        // canPayment stays false until this background check returns, and an exception also leaves
        // it false. The attach button reads it each time it opens the menu.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                canPayment = ChatUiController.delegate?.canSendMoney() ?: false
            } catch (ioException: java.lang.Exception) {
                ioException.printStackTrace()
            }
        }

    }

    /**
     * Null when nothing is attached. It is also non-null in edit mode, because setEditMessage
     * stores the edited message in attachedMessage.
     */
    val replyMsgId: Long?
        get() = attachedMessage?.messageId

    /**
     * The field text trimmed by getTrimmedString, or "" when that returns null. It is used for
     * emptiness checks and as the sent body or caption.
     */
    val messageText: String
        get() = ChatUiUtils.getTrimmedString(chatEditText.text)?.toString() ?: ""

    /**
     * Receives the debounced text, but most branches re-read chatEditText directly. Non-empty text
     * sends a typing action at most once every 5000 ms. It then runs the SMS shortcut logic for
     * direct chats or the mention lookup for other chats, followed by the link preview check.
     * Empty text hides the SMS, suggestion and link rows.
     */
    private fun textChanged(message: String) {
        if (message.isNotEmpty()) {
            if (lastTypingTimeSend < System.currentTimeMillis() - 5000) {
                lastTypingTimeSend = System.currentTimeMillis()
                delegate?.needSendAction(PublicMessage.MessageAction.typing)
            }
            if (isDm) {
                // SMS handling needs both permission and a known number. Text that is exactly "@"
                // offers the send-SMS shortcut. Text that starts with the prefix in any case shows
                // the recipient row, loads plans when none are loaded and recounts the parts. Any
                // other text hides the SMS rows.
                if (sendSms && smsNumber != null) {
                    val msgText = chatEditText.text.toString().trim()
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
                // Only the text before the cursor is examined. Example: "hi @jo" with the cursor
                // at the end has no trailing "@" or space; the last "@" is at 3 and "@jo" has no
                // space, so members matching "jo" are listed. A trailing "@" lists everyone, and a
                // trailing space hides the list.
                val fullText =
                    (chatEditText.text ?: "").subSequence(0, chatEditText.selectionStart).toString()
                if (fullText.endsWith("@")) {
                    searchUserName("")
                } else if (fullText.endsWith(" ")) {
                    userNamesLyt.visibility = GONE
                } else {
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
            hideSmsLyt()
            userNamesLyt.visibility = GONE
            closeLink()
        }
    }

    /**
     * Shows or hides the recording panel. Showing takes a screen-dim wake lock once, resets the
     * timer, the dot and the slide label, and animates for 300 ms: the panel slides in from the
     * display's right edge, the circle's scale grows to 1 and the mic button fades out. Hiding
     * releases the wake lock and reverses the animation, and its end listener resets the label and
     * hides the panel and circle.
     */
    private fun updateRecordInterface() {
        if (recordingAudioVideo) {
            if (recordInterfaceState == 1) return
            recordInterfaceState = 1
            try {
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
            lastTypingSendTime = -1
            val layoutParams = slideText.layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin = Theme.dp(30f)
            slideText.layoutParams = layoutParams
            slideText.alpha = 1f
            recordPanel.x = ViewUtils.displaySize(context).x.toFloat()
            // The field is cleared before cancelling, so the old set's end listener sees a
            // mismatch and skips its cleanup.
            runningAnimationAudio?.let { runningAnimationAudio = null; it.cancel() }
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
                wakeLock?.release()
                wakeLock = null
            } catch (e: Exception) {
                Log.d(TAG, "wakeLock", e)
            }
            // The wake lock is released before this check, so it is released even when the panel
            // is already hidden.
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
        // Both branches share the interpolator and the start call.
        runningAnimationAudio?.interpolator = DecelerateInterpolator()
        runningAnimationAudio?.start()
    }

    /**
     * While recording, the parents are asked not to intercept touches, so a scrolling parent
     * cannot take over the slide-to-cancel drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (recordingAudioVideo) {
            getParent().requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Chooses between the send button and the mic container. With media allowed, empty text and no
     * photos show the mic, and anything else shows send. The swap takes 150 ms when animated is
     * true and the view is not paused; otherwise it happens at once. Without media, send stays
     * visible and is greyed out and disabled while there is nothing to send.
     */
    internal fun checkSendButton(animated: Boolean): Unit {
        val isShowAnim = animated && !isPaused
        val message: String = messageText
        if (sendMedia) {
            val havePhotos: Boolean = (selectedPhotos?.size?:0) > 0
            if (message.isEmpty() && !havePhotos) {
                if (sendButton.visibility == View.VISIBLE) {
                    if (isShowAnim) {
                        // Returns when the same swap is already running. A running opposite swap
                        // is cancelled first. Its onAnimationCancel clears runningAnimation before
                        // onAnimationEnd runs, so the old set's end handler skips its visibility
                        // change.
                        if (runningAnimationType == 2) {
                            return
                        }
                        if (runningAnimation != null) {
                            runningAnimation!!.cancel()
                            runningAnimation = null
                        }
                        audioVideoButtonContainer.visibility = View.VISIBLE
                        runningAnimation = AnimatorSet()
                        runningAnimationType = 2
                        val animators: ArrayList<Animator> = ArrayList<Animator>()
                        animators.add(
                            ObjectAnimator
                                .ofFloat(audioVideoButtonContainer, "scaleX", 1f)
                        )
                        animators.add(
                            ObjectAnimator
                                .ofFloat(audioVideoButtonContainer, "scaleY", 1f)
                        )
                        animators.add(
                            ObjectAnimator
                                .ofFloat(audioVideoButtonContainer, "alpha", 1f)
                        )
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleX", 0.1f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleY", 0.1f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "alpha", 0.0f))
                        runningAnimation?.playTogether(animators)
                        runningAnimation?.duration = 150
                        runningAnimation?.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    sendButton.visibility = View.GONE
                                    audioVideoButtonContainer.visibility = View.VISIBLE
                                    runningAnimation = null
                                    runningAnimationType = 0
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    runningAnimation = null
                                }
                            }
                        })
                        runningAnimation?.start()
                    } else {
                        // The non-animated path sets the final scale and alpha directly, so a
                        // later animated swap starts from matching values.
                        sendButton.scaleX = 0.1f
                        sendButton.scaleY = 0.1f
                        sendButton.alpha = 0.0f
                        audioVideoButtonContainer.scaleX = 1.0f
                        audioVideoButtonContainer.scaleY = 1.0f
                        audioVideoButtonContainer.alpha = 1.0f
                        sendButton.visibility = View.GONE
                        audioVideoButtonContainer.visibility = View.VISIBLE
                    }
                }
            } else {
                if (audioVideoButtonContainer.visibility == View.VISIBLE) {
                    if (isShowAnim) {
                        if (runningAnimationType == 1 || runningAnimationType == 3) {
                            return
                        }
                        if (runningAnimation != null) {
                            runningAnimation!!.cancel()
                            runningAnimation = null
                        }
                        runningAnimation = AnimatorSet()
                        val animators: ArrayList<Animator> = ArrayList<Animator>()
                        if (audioVideoButtonContainer.visibility == View.VISIBLE) {
                            animators.add(
                                ObjectAnimator.ofFloat(
                                    audioVideoButtonContainer,
                                    "scaleX", 0.1f
                                )
                            )
                            animators.add(
                                ObjectAnimator.ofFloat(
                                    audioVideoButtonContainer,
                                    "scaleY", 0.1f
                                )
                            )
                            animators.add(
                                ObjectAnimator.ofFloat(
                                    audioVideoButtonContainer,
                                    "alpha", 0.0f
                                )
                            )
                        }
                        runningAnimationType = 1
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleX", 1.0f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "scaleY", 1.0f))
                        animators.add(ObjectAnimator.ofFloat(sendButton, "alpha", 1.0f))
                        sendButton.visibility = View.VISIBLE
                        sendButton.isEnabled = true
                        sendButton.setColorFilter(theme.getColor("key_primaryColor"))
                        runningAnimation?.playTogether(animators)
                        runningAnimation?.duration = 150
                        runningAnimation?.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    sendButton.visibility = View.VISIBLE
                                    audioVideoButtonContainer.visibility = View.GONE
                                    runningAnimation = null
                                    runningAnimationType = 0
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {
                                if (runningAnimation != null && runningAnimation == animation) {
                                    runningAnimation = null
                                }
                            }
                        })
                        runningAnimation?.start()
                    } else {
                        audioVideoButtonContainer.scaleX = 0.1f
                        audioVideoButtonContainer.scaleY = 0.1f
                        audioVideoButtonContainer.alpha = 0.0f
                        sendButton.scaleX = 1.0f
                        sendButton.scaleY = 1.0f
                        sendButton.alpha = 1.0f
                        sendButton.visibility = View.VISIBLE
                        audioVideoButtonContainer.visibility = View.GONE
                    }
                }
            }
        } else {
            sendButton.visibility = View.VISIBLE
            if (message.isEmpty() && (selectedPhotos?.size?:0) <= 0) {
                sendButton.isEnabled = false
                sendButton.setColorFilter(theme.getColor("key_greyColor"))
            } else {
                sendButton.isEnabled = true
                sendButton.setColorFilter(theme.getColor("key_primaryColor"))
            }
        }
    }

    /**
     * Photos take precedence. If any are selected, they are sent newest first by dateTaken, with
     * the text as caption (null when empty), and then the text, reply, selection and hint are
     * reset. Otherwise, non-empty text is sent either as an SMS or as a chat message.
     */
    private fun sendMessage(): Unit {
        val message: String = messageText
        if (selectedPhotos!=null && selectedPhotos!!.size> 0) {
            selectedPhotos?.sortByDescending { it.dateTaken }
            delegate?.needSendPhotos(
                ArrayList(selectedPhotos!!.map { it.path?: "" }),
                messageText.ifEmpty { null },
                replyMsgId, getMentions()
            )
            closeAttachedMessage(clearText = true)
            selectedPhotos?.clear()
            chatEditText.hint = this.context.getString(R.string.type_message)
            emojiView?.resetSelection()
            return
        }
        if (message.isNotEmpty()) {
            lastTypingTimeSend = 0
            // The SMS path needs the recipient row visible, a number, and at least 4 characters,
            // which is the length of the prefix. Only "@SMS" and "@sms" are stripped, so "@SMS
            // hello" becomes "hello". Without a selected route an alert is shown. Otherwise, when
            // connected, the spinner replaces send until hideProgress or closeAttachedMessage
            // restores it. The text stays in the field.
            if (smsLyt.visibility == View.VISIBLE && smsNumber!=null && message.length>=4) {
                var txt: String = message.replace(sms, "")
                txt = txt.replace(sms.lowercase(Locale.getDefault()),"").trim()
                if (txt.trim().isNotEmpty()) {
                    if (selectedRoute == null) {
                        ViewUtils.showAlertDialog(
                            context, null,
                            this.context.getString(R.string.sms_plan_not_found)
                        )
                    }else{
                        if (ChatUiUtils.isCoreConnected(activity)) {
                            sendButton.visibility = View.INVISIBLE
                            edtProgressView.visibility = View.VISIBLE
                            delegate?.needSendSms(
                                txt, smsNumber!!, planNumber, selectedRoute, replyMsgId,
                                attachedMessage
                            )
                        }
                    }
                }
                val smsPrefix = sms + " "
            } else {
                // A chat message carries the mentions and formatting from getMentions and the
                // current link preview. Afterwards previews are re-enabled, the reply is cleared,
                // the field is emptied and the buttons are updated.
                delegate?.needSendText(
                    message, replyMsgId, getMentions(),
                    linkPreview
                )
                previewEnabled = true
                closeAttachedMessage(clearText = false)
                chatEditText.setText("")
                checkSendButton(true)
            }
        }
    }

    /**
     * Sends the photos, video, files, contact or location returned by a picker or camera activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored. Each branch sends through the delegate and then
        // closes the attached message: true clears the text that served as caption, false keeps
        // it. Exceptions are logged, not rethrown.
        if (resultCode != Activity.RESULT_OK) return
        try {
            when (requestCode) {
                GALLERY -> {
                    // GALLERY passes messageText even when it is empty, while VIDEO passes null
                    // for empty text.
                    val listSelected: ArrayList<String>? = data?.getStringArrayListExtra("RETRUN_EXTRA_NAME")
                    if (listSelected != null && listSelected.size > 0) {
                        delegate?.needSendPhotos(listSelected, messageText, replyMsgId, getMentions())
                        closeAttachedMessage(true)
                    }
                }
                VIDEO -> {
                    // The Uri returned by the camera app is tried first; its resolved path must
                    // point to an existing file. Otherwise the path generated in onVideoClick is
                    // used, if that file exists. The stored path is cleared either way. The video
                    // is added to the gallery before it is sent.
                    var videoPath: String? = null
                    if (data?.data != null) {
                        val realPath: String? = ChatUiUtils.getPath(data.data!!)
                        if (realPath != null && File(realPath).exists()) {
                            videoPath = realPath
                        }
                    }
                    if (videoPath == null && takePhotoVideoPath != null && File(takePhotoVideoPath!!).exists()) {
                        videoPath = takePhotoVideoPath
                    }

                    if (videoPath != null) {
                        ChatImageUtils.addMediaToGallery(videoPath)
                        delegate?.needSendVideo(
                            videoPath,
                            messageText.ifEmpty { null },
                            replyMsgId,
                            getMentions()
                        )
                        closeAttachedMessage(true)
                    }
                    takePhotoVideoPath = null
                }
                CAPTURE -> {
                    // Only the path stored by onCameraClick is used; the returned Intent is not
                    // read. Nothing is sent when no path was stored.
                    takePhotoVideoPath?.let {
                        ChatImageUtils.addMediaToGallery(it)
                        ArrayList<String>().apply {
                            add(it)
                        }
                            .also { path ->
                                delegate?.needSendPhotos(path, messageText, replyMsgId, getMentions())
                                closeAttachedMessage(true)
                                takePhotoVideoPath = null
                            }
                    }
                }

                FILE -> {
                    val listSelected: ArrayList<String>? = data?.getStringArrayListExtra("EXTRA_RETURN_FILES")
                    if (listSelected != null && listSelected.size > 0) {
                        takePhotoVideoPath = null
                        delegate?.needSendFiles(listSelected, replyMsgId)
                        closeAttachedMessage(false)
                    }
                }
                CONTACT -> {
                    // The contact is sent only when a number came back. The name falls back to the
                    // generic user string, and the account id may be null.
                    val fullName = data?.getStringExtra(SelectContactActivity.RESULT_EXTRA_FULL_NAME)
                        ?: context.getString(R.string.user)
                    val contactId = data?.getStringArrayListExtra("RESULT_EXTRA_ACCOUNT_IDS")
                        ?.firstOrNull()
                    Log.e(TAG, "onActivityResult: $contactId", )
                    val number = data?.getStringExtra(SelectContactActivity.RESULT_EXTRA_NUMBER)
                    number?.let {
                        takePhotoVideoPath = null
                        delegate?.needSendContact(fullName, it,contactId, replyMsgId)
                        closeAttachedMessage(false)
                    }
                }
                LOCATION -> {
                    // Missing coordinates default to 0.0 and a missing address to "".
                    if (data == null) return
                    val address: String = data.getStringExtra("address") ?: ""
                    takePhotoVideoPath = null
                    delegate?.needSendLocation(
                        address,
                        data.getDoubleExtra("lat", 0.0),
                        data.getDoubleExtra("lng", 0.0),
                        replyMsgId
                    )
                    closeAttachedMessage(false)
                }
            }
        }catch (e:Exception){
            Logger.log("$TAG.onActivityResult",e.message?:e.toString(),true)
        }

    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 66: emoji gallery, 11: gallery, 22: camera, 88: video, 77: file
        if (requestCode == 66) {
            if (emojiView != null && AppPermissionUtils.hasReadExternalStorage(activity)) {
                ChatImageUtils.loadGalleryPhotosAlbums(343)
            }
        } else {
            // Every code except 66 checks storage access first. header names the image-read
            // permission for the running Android version (READ_MEDIA_IMAGES from Android 13) and
            // is used only for the settings dialog. Camera and video codes re-run their action
            // once the camera is granted, and show the camera dialog otherwise. Gallery and file
            // codes do the same with the gallery permission. Without storage access, every code
            // goes to the settings dialog.
            if (AppPermissionUtils.hasReadExternalStorage(activity)) {
                val header = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                } else {
                    Manifest.permission.READ_MEDIA_IMAGES
                }
                when (requestCode) {
                    11 -> {
                        if (AppPermissionUtils.hasGalleryPermission(activity)) {
                            onGalleryClick()
                        } else {
                            showOpenSettingsDialog(requestCode, header)
                        }
                    }
                    22 -> {
                        if (AppPermissionUtils.hasCameraPermission(activity)) {
                            onCameraClick()
                        } else {
                            checkCamera()
                        }
                    }
                    88 -> {
                        if (AppPermissionUtils.hasCameraPermission(activity)) {
                            onVideoClick()
                        } else {
                            checkCamera()
                        }
                    }
                    77 -> {
                        if (AppPermissionUtils.hasGalleryPermission(activity)) {
                            onFileClick()
                        } else {
                            showOpenSettingsDialog(requestCode, header)
                        }
                    }

                }
            } else {
                showOpenSettingsDialog(
                    requestCode,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * When the system would still show a rationale, only a toast appears. Otherwise, which is also
     * the case after the user declined further prompts, the dialog offers the app's settings
     * screen, where the permission can still be granted. Codes 11 and 77 get the storage text, and
     * all other codes get the storage-and-camera text.
     */
    private fun showOpenSettingsDialog(requestCode: Int, permission: String) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            )
        ) {
            ChatUiUtils.toast(
                activity,
                activity.getString(R.string.permission_denied)
            )
        } else {
            val msg = when (requestCode) {
                11, 77 -> R.string.storage_permission
                else -> R.string.storage_camera_permission
            }
            val alertDialog =
                ViewUtils.getAlertDialog(
                    activity,
                    activity.getString(R.string.permission),
                    activity.getString(msg)
                )
            alertDialog.setPositiveButton(R.string.open_settings) { dialog, which ->
                dialog.dismiss()
                openSettings()
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            alertDialog.create().show()
        }
    }

    /**
     * Same pattern as showOpenSettingsDialog, for the camera permission and with the camera text.
     */
    private fun checkCamera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA
            )
        ) {
            ChatUiUtils.toast(activity, activity.getString(R.string.permission_denied))
        } else {
            val alertDialog = ViewUtils.getAlertDialog(
                activity,
                activity.getString(R.string.permission),
                activity.getString(R.string.camera_permission)
            )
            alertDialog.setPositiveButton(R.string.open_settings) { dialog, which ->
                dialog.dismiss()
                openSettings()
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            alertDialog.create().show()
        }
    }

    /**
     * Opens this app's details page in system settings. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that screen out of the back stack and the recents list.
     */
    private fun openSettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:" + activity.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        fragment.startActivity(intent)
    }


    // keeps the picked photos and shows their count as the input hint
    fun photoClick(selectedPhotos: HashMap<Int, ChatImageUtils.PhotoEntry>?) {
        // HashMap values have no defined order, so sendMessage sorts the copy by dateTaken before
        // sending. The hint shows the selected string followed by the photos plural for the count.
        if (selectedPhotos != null && selectedPhotos.size > 0) {
            this.selectedPhotos?.clear()
            this.selectedPhotos?.addAll(selectedPhotos.values)
            chatEditText.hint =
                activity.resources.getString(R.string.selected) + " " + activity.resources.getQuantityString(
                    R.plurals.photos,
                    selectedPhotos.size,
                    selectedPhotos.size
                )
        } else {
            this.selectedPhotos?.clear()
            chatEditText.setHint(R.string.type_message)
        }
        checkSendButton(true)
    }

    /**
     * Opens the picker only when checkGalleryPermission returns true for request code 11. Once the
     * permission is granted, onRequestPermissionsResult calls this method again.
     */
    override fun onGalleryClick() {
        if (AppPermissionUtils.checkGalleryPermission(fragment, 11)) {
            PhotosActivity.getInstance(fragment, 0, true,GALLERY)
        }
    }

    override fun onVideoClick() {
        if (AppPermissionUtils.checkCameraStoragePermission(fragment, 88)){
            try {
                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                // On Android N and later, the file is shared through a FileProvider with the
                // authority packageName + ".provider" and read and write grants. Older versions
                // use a file Uri. The path is stored for onActivityResult, and a size-limit extra
                // goes to the camera app. The intent is started even when no file could be
                // generated.
                val video: File? = ChatUiUtils.generateVideoPath()
                if (video != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        takeVideoIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                activity, context.packageName + ".provider", video
                            )
                        )
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video))
                    }
                    takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (1610612736).toLong())
                    takePhotoVideoPath = video.absolutePath
                }

                fragment.startActivityForResult(takeVideoIntent, VIDEO)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCameraClick() {
        // The try block is the body of the if, so nothing runs without camera and storage
        // permission (request code 22). The output file is prepared the same way as in
        // onVideoClick.
        if (AppPermissionUtils.checkCameraStoragePermission(fragment, 22))
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val image: File? = ChatUiUtils.generatePicturePath()
            if (image != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, context.packageName+".provider",image))
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else{
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image))
                }

                takePhotoVideoPath = image.absolutePath
            }
            fragment.startActivityForResult(takePictureIntent, CAPTURE)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onFileClick() {
        if (AppPermissionUtils.checkGalleryPermission(fragment, 77))
            SelectFileActivity.getInstance(fragment,FILE)
    }

    /**
     * Sends a choosingContact action alongside opening the number picker. The result comes back as
     * CONTACT.
     */
    override fun onContactClick() {
        SelectContactActivity.getInstance(
            fragment ,
            SelectContactActivity.Action.SelectNumber,
            null,
            null,
            CONTACT
        )
        delegate?.needSendAction(PublicMessage.MessageAction.choosingContact)
    }

    /**
     * Sends a geoLocation action and opens the map. Its result is matched as LOCATION in
     * onActivityResult.
     */
    override fun onLocationClick() {
        delegate?.needSendAction(PublicMessage.MessageAction.geoLocation)
        MapActivity.getInstance(
            fragment ,
            true,
            0.0,
            0.0,
            null
        )
    }

    override fun onSMSClick() {
        val message = chatEditText.text.toString()
        if (message.startsWith(sms)){
            chatEditText.setText(message.substring(4).trim())
            hideSmsLyt()
        }else{
            checkPlansForSendSms()
            showSmsLyt()
        }
        chatEditText.setSelection(chatEditText.text.toString().length)
    }

    /**
     * Clearing planRoutes and selectedRoute lets the next loadSmsPlans fetch routes again, and
     * keeps sendMessage from using the previous route.
     */
    private fun hideSmsLyt() {
        planRoutes = emptyList()
        selectedRoute = null
        smsLyt.visibility = View.GONE
        planLyt.visibility = View.GONE
        planLine.visibility = View.GONE
    }

    fun checkPlansForSendSms() {
        smsNumber?.let { loadSmsPlans(it) }
    }

    private fun showSmsLyt() {
        smsNumber?.let {
            val message = chatEditText.text.toString()
            if (message.startsWith(sms))
                chatEditText.setText(message)
            else
                chatEditText.setText(("%s %s").format(sms,message.trim()))
            chatEditText.setSelection(chatEditText.text.toString().length)
            smsLyt.visibility = View.VISIBLE
        }
    }

    override fun onPaymentClick() {
        delegate?.needShowPayments()
    }

    /**
     * Dispatches AppNotificationCenter events. Start, stop and error change recordingAudioVideo
     * only when its value actually changes, so updateRecordInterface runs once per change.
     */
    override fun receivedNotification(id: Int, vararg args: Any) {
        if (id == AppNotificationCenter.AudioRecordingError) {
            if (recordingAudioVideo){
                recordingAudioVideo = false
                updateRecordInterface()
            }
        } else if (id == AppNotificationCenter.AudioRecordingProgressChanged) {
            // args[1] is the elapsed time in milliseconds: 65000 gives 65 seconds, shown as
            // "01:05". A recordingAudio action goes out on seconds divisible by 5, once per second
            // value. updateRecordInterface resets lastTypingSendTime to -1, so second 0 also sends
            // one.
            val currentTime = args[1] as Long
            val time = currentTime / 1000
            val timeString = String.format(Locale.getDefault(), "%02d:%02d", time / 60, time % 60)

            if (lastTimeString == null || lastTimeString != timeString) {

                if (lastTypingSendTime != time && time % 5 == 0L) {
                    lastTypingSendTime = time
                    delegate?.needSendAction(PublicMessage.MessageAction.recordingAudio)
                }

                recordTimeText?.text = timeString
            }
        } else if (id == AppNotificationCenter.AudioRecordingStarted) {
            if (!recordingAudioVideo){
                recordingAudioVideo  = true
                updateRecordInterface()
            }
        }else if (id == AppNotificationCenter.AudioRecordingStopped) {
            if (recordingAudioVideo){
                recordingAudioVideo  = false
                updateRecordInterface()
            }
        } else if (id == AppNotificationCenter.AudioRecordingSend) {
            // The voice message is sent with the current reply id, and then the reply is cleared
            // while the typed text is kept.
            val voice = args[1] as PublicMessage.MessageMedia.MediaVoice?
            voice?.let {
                delegate?.needSendVoice(it, replyMsgId)
                closeAttachedMessage(false)
            }
        }else if (id == AppNotificationCenter.PhotoAlbumsLoaded){
            // Only album loads tagged 343, the id used in onRequestPermissionsResult, reach the
            // emoji popup. The album entry is the fifth argument.
            val guid = args[0] as Int
            if (args.size > 4) {
                val albumEntry = args[4] as ChatImageUtils.AlbumEntry?
                if (guid == 343 && albumEntry != null) {
                    emojiView?.photosLoaded(albumEntry)
                }
            }
        }
    }




    fun setUpPopups(root: View?) {

        // bottomMenu is created here, so the attach button does nothing until this method runs.
        bottomMenu = ChatBottomMenu(activity, this)


        // root must be non-null, or this throws.
        // activity and chatEditText must already be assigned.
        emojiView = EmojiPopup(
            this.fragment, root!!, chatEditText, null, null,
            true
        )
        emojiView?.setDelegate(object : EmojiPopup.EmojiDelegate {

            override fun onKeyboardClose() {

            }

            // The emoji button shows a keyboard icon while the popup is open, and the emoji icon
            // again once it closes.
            override fun onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.ic_keyboard_black_24dp)
                emojiButton.setColorFilter(PorterDuffColorFilter(-0x575758, PorterDuff.Mode.MULTIPLY))
            }

            override fun onKeyboardOpen(keyBoardHeight: Int) {
                Log.e(TAG, "onKeyboardOpen: $keyBoardHeight")
            }


            override fun onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.ic_emoji)
                emojiButton.setColorFilter(PorterDuffColorFilter(-0x575758, PorterDuff.Mode.MULTIPLY))
            }

            // Stickers and GIFs are sent with the current reply id. A sticker keeps the typed
            // text, while a GIF uses the text as caption and then clears it.
            override fun onSendSticker(stickerId: String) {
                val delegate = delegate
                delegate?.needSendSticker(stickerId, replyMsgId)
                closeAttachedMessage(false)
            }

            override fun onPhotoClick(selectedPhotos: HashMap<Int, ChatImageUtils.PhotoEntry>) {
                photoClick(selectedPhotos)
            }

            override fun onGifNext(emoji: String?, next: String?) {

                // gifProcess blocks overlapping page requests. It is set before subscribing, and
                // while it is true, further page calls do nothing; a new feed (no next) cancels
                // the running one.
                if (next == null) { gifRequest?.let { bag.remove(it) }; gifProcess = false }
                if (!gifProcess && ChatUiUtils.isInternetConnected(activity)) {
                    gifProcess = true
                    val variables = ChatConstants.getGifUrl(emoji, next)
                    gifRequest = NCPCore.getInstance().chatKit.channel.requestTenorGifs(variables).subscribeWith(GifNextObserver(this@ChatEnterView))
                    bag.add(gifRequest!!)
                }
            }

            override fun onGifClick(gif: TenorMedia) {

                val delegate = delegate
                delegate?.needSendGif(
                    gif,
                    messageText.ifEmpty { null },
                    replyMsgId,
                    getMentions()
                )

                closeAttachedMessage(true)
            }

            override fun onGifSearch() {
                val delegate = delegate
                if (delegate != null) {
                    delegate.needSearchGif()
                }
            }
        })
    }


    /**
     * Returns false when it closed the emoji popup or the bottom sheet, and true when neither was
     * showing. Closing the reply row for closeAttach does not change the result.
     */
    fun destroyAllPopups(closeAttach: Boolean): Boolean {
        var hide = true
        if (emojiView != null && emojiView!!.isShowing) {
            emojiView?.dismiss()
            hide = false
        }
        if (closeAttach && attachLyt.visibility == VISIBLE) {
            closeAttachedMessage(false)
        }
        if (bottomMenu != null && bottomMenu!!.sheetDialog != null && bottomMenu!!.sheetDialog?.isShowing!!) {
            bottomMenu?.sheetDialog?.dismiss()
            hide = false
        }

        return hide
    }

    fun onConfigurationChanged() {
        if (emojiView != null) {
            emojiView!!.fixLayoutInternal(true)
        }
    }


    /**
     * onPause and onResume only toggle isPaused, which checkSendButton reads to decide whether to
     * animate.
     */
    fun onPause() {
        isPaused = true

    }

    fun onResume() {
        isPaused = false

    }

    /**
     * Undoes the observer registrations from init, disposes the link and GIF requests held in bag,
     * and releases the wake lock if a recording left it held.
     */
    fun onDestroy() {
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingError)
        AppNotificationCenter.getInstance()
            .removeObserver(this, AppNotificationCenter.AudioRecordingProgressChanged)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingStarted)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingStopped)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.AudioRecordingSend)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.PhotoAlbumsLoaded)
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.PhotoAlbumsLoaded)
        bag.dispose()

        try {
            if (wakeLock != null) {
                wakeLock!!.release()
                wakeLock = null
            }
        } catch (e: Exception) {
            Log.d(TAG, "onDestroy", e)
        }
    }

    /**
     * For direct chats with SMS allowed, the owner's primary number becomes smsNumber and appears
     * in the recipient row. An owner whose status is "INACTIVE" gets SMS mode started at once. The
     * flags are stored afterwards, the mic is hidden without media permission, the emoji popup
     * learns the media and GIF flags, and the buttons update without animation.
     */
    fun setPermissions(chat: ChannelObject?, sendMedia: Boolean, sendSms: Boolean, sendGIFs: Boolean, sendPayment: Boolean) {

        if (chat != null){
            isDm = chat.isDmOrSaved
            if (sendSms && isDm && chat.owner != null){
                val phone = chat.owner!!.primaryNumber
                if (!phone.isNullOrEmpty()){
                    smsNumber = phone.e164Number()
                    smsNumberTv.text = smsNumber?.toDisplayNumber()
                    if (chat.owner?.status == "INACTIVE"){
                        showSmsLyt()
                    }
                }
            }

        }

        this.sendMedia = sendMedia
        this.sendSms = sendSms
        this.sendPayment = sendPayment
        audioVideoButtonContainer.visibility = if (sendMedia) VISIBLE else GONE

        emojiView?.setPermissions(sendMedia, sendGIFs)

        checkSendButton(false)
    }


    /**
     * Switches to reply mode: leaves edit mode, restores the send icon and shows the quoted text
     * with the sender's name ("system" for system messages, otherwise the member's display name or
     * the generic user string). The thumbnail depends on the type. Images, videos and GIFs load a
     * picture, and images without a thumbnail fall back to localFileId. Audio and unlisted types
     * hide it. Location, contact, file and call show an icon.
     */
    fun setReplyMessage(replyMessage: MessageObject, owner: ChannelMemberObject, channelType: String?) {
        attachedMessage = replyMessage
        if (attachedMessage != null) {
            isEdited = false
            sendButton.setImageResource(R.drawable.ic_send)
            attachIcon.setImageResource(R.drawable.ic_reply)
            attachName.text = activity.getString(R.string.edit_message)
            val text = attachedMessage!!.fullText
            attachText.text = text
            if (replyMessage.ownerId == MessageObject.getSystemSender()){
                attachName.setText(R.string.system)
            } else {
                attachName.text = owner.account.displayName ?: activity.getString(R.string.user)
            }


            attachImage.visibility = View.VISIBLE
            val p5 = Theme.dp(5f)
            when (attachedMessage!!.type) {
                PublicMessage.MessageType.IMAGE, PublicMessage.MessageType.VIDEO, PublicMessage.MessageType.GIF -> {
                    attachImage.setPadding(0, 0, 0, 0)
                    attachImage.setColorFilter(null)
                    var url = attachedMessage!!.localThumbUrl
                    if (attachedMessage!!.type == PublicMessage.MessageType.IMAGE && url == null){
                        url = attachedMessage!!.localFileId
                    }
                    GlideApp.with(this).load(url).placeholder(R.drawable.placeholder).centerCrop().into(attachImage);
                }
                PublicMessage.MessageType.AUDIO -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_mic_black_24dp)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                    attachImage.visibility = View.GONE
                }
                PublicMessage.MessageType.LOCATION -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_location_on_black_24dp)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                PublicMessage.MessageType.CONTACT -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_profile)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                PublicMessage.MessageType.STICKER -> {
                }
                PublicMessage.MessageType.FILE -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_file)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                PublicMessage.MessageType.CALL -> {
                    attachImage.setPadding(p5, 0, p5, 0)
                    attachImage.setImageResource(R.drawable.ic_call_black_24dp)
                    attachImage.setColorFilter(theme.getColor("key_primaryColor"))
                }
                else -> attachImage.visibility = View.GONE
            }
            attachLyt.visibility = View.VISIBLE
            attachLine.visibility = View.VISIBLE
        } else {
            closeAttachedMessage(false)
        }
    }

    fun closeAttachedMessage(clearText: Boolean, isSms: Boolean = false) {
        attachedMessage = null
        attachLine.visibility = View.GONE
        attachLyt.visibility = View.GONE
        if (clearText || isEdited) {
            chatEditText.setText(if (isSms) "$sms " else "")
            chatEditText.setSelection(chatEditText.text.toString().length);
        }
        if (isEdited || isSms) {
            isEdited = false
            sendButton.setImageResource(R.drawable.ic_send)
            sendButton.visibility = View.VISIBLE
            edtProgressView.visibility = View.GONE
        }
        attachButton.isEnabled = true
        closeLink()
    }

    /**
     * Only swaps the spinner back to the send button. Edit mode and the attached message stay as
     * they are.
     */
    fun hideProgress(){
        sendButton.visibility = View.VISIBLE
        edtProgressView.visibility = View.GONE
    }

    fun setEditMessage(message: MessageObject, isSms: Boolean) {
        attachedMessage = message
        val text = message.body
        if (isSms){
            chatEditText.setText("$sms $text")
        } else {
            isEdited = true
            attachButton.isEnabled = false

            attachName.text = activity.getString(R.string.edit_message)
            attachIcon.setImageResource(R.drawable.ic_edit)
            sendButton.setImageResource(R.drawable.ic_done_black_24dp)
            attachImage.visibility = View.GONE
            attachText.text = text


            attachLyt.visibility = View.VISIBLE
            attachLine.visibility = View.VISIBLE
            val spannable = SpannableString(text)
            if (message.entities != null) {
                for (mention in message.entities!!) {
                    // Entities whose start or end lies beyond the body length are skipped. The
                    // type is an ordinal index into EntityType.values(). Link-like and mention
                    // types become MentionedSpan, so getMentions reports them again. Formatting
                    // types get the same spans the selection menu adds, and the remaining listed
                    // types get none.
                    if (text!!.length >= mention.start!! && text.length >= mention.end!!) {
                        val type = PublicMessage.Entity.EntityType.values()[mention.type]
                        if (type == PublicMessage.Entity.EntityType.PHONE_NUMBER || type == PublicMessage.Entity.EntityType.EMAIL || type == PublicMessage.Entity.EntityType.URL || type == PublicMessage.Entity.EntityType.URL_PREVIEW || type == PublicMessage.Entity.EntityType.HASH_TAG || type == PublicMessage.Entity.EntityType.ROLE || type == PublicMessage.Entity.EntityType.USER) {
                            spannable.setSpan(MentionedSpan(mention),
                                mention.start!!, mention.end!!, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        } else if (type == PublicMessage.Entity.EntityType.BOLD) {
                            spannable.setSpan(StyleSpan(Typeface.BOLD), mention.start!!, mention.end!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.ITALIC) {
                            spannable.setSpan(StyleSpan(Typeface.ITALIC), mention.start!!, mention.end!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.CODE) {
                            spannable.setSpan(CustomFontSpan(ChatUiUtils.getCodeFont()), mention.start!!, mention.end!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.UNDERLINE) {
                            spannable.setSpan(MyUnderlineSpan(), mention.start!!, mention.end!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.STRIKE_THROUGH) {
                            spannable.setSpan(StrikethroughSpan(), mention.start!!, mention.end!!, 0)
                        } else if (type == PublicMessage.Entity.EntityType.BOT_COMMAND) {
                        } else if (type == PublicMessage.Entity.EntityType.PRE) {
                        } else if (type == PublicMessage.Entity.EntityType.BANK_CARD) {
                        } else if (type == PublicMessage.Entity.EntityType.BLOCK_QUOTE) {
                        }
                    }
                }
            }
            chatEditText.setText(spannable)
            chatEditText.setSelection(text!!.length);
        }

    }







    /**
     * Does nothing for empty trimmed text or when the core is not connected. Otherwise it hides
     * send behind the spinner and asks the delegate to edit the message with the trimmed text and
     * the current entities. Edit mode lasts until closeAttachedMessage runs.
     */
    private fun saveEditedMessage() {
        val attachedMessage = attachedMessage ?: return
        val messageId = attachedMessage.messageId
        val msgTxt = ChatUiUtils.getTrimmedString(chatEditText.text)
        if (msgTxt.isNullOrEmpty()) return
        if (ChatUiUtils.isCoreConnected(activity)) {
            sendButton.visibility = View.INVISIBLE
            edtProgressView.visibility = View.VISIBLE
            delegate?.needEditMessage(messageId, msgTxt.toString(), getMentions())
        }
    }

    /**
     * Builds the entity list sent with a message from the spans in the field. MentionedSpan
     * entries are included, except URLs, which are rescanned below, and their start and end are
     * updated in place to each span's current range. Underline, strikethrough and code spans
     * follow, then StyleSpans: bold stays bold, and every other style, including bold-italic, is
     * reported as italic. Last come the URLs and typed usernames found in the plain text.
     */
    fun getMentions(): ArrayList<PublicMessage.Entity> {
        val mentions: ArrayList<PublicMessage.Entity> = ArrayList()
        val text = chatEditText.text
            ?: return mentions
        val mentionSpans = text.getSpans(0, text.length - 1, MentionedSpan::class.java)
        for (span in mentionSpans) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val mention = span.mention
            if (mention.type == PublicMessage.Entity.EntityType.URL.ordinal
                || mention.type == PublicMessage.Entity.EntityType.URL_PREVIEW.ordinal
            ) continue
            mention.start = start
            mention.end = end
            mentions.add(mention)
        }
        // Only MyUnderlineSpan is collected, so plain UnderlineSpan instances in the text are not
        // reported as underline.
        val underlineSpans = text.getSpans(0, text.length - 1, MyUnderlineSpan::class.java)
        for (span in underlineSpans) {
            val mention = PublicMessage.Entity(
                PublicMessage.Entity.EntityType.UNDERLINE.ordinal,
                null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val strikeSpans =
            text.getSpans(0, text.length - 1, StrikethroughSpan::class.java)
        for (span in strikeSpans) {
            val mention = PublicMessage.Entity(
                PublicMessage.Entity.EntityType.STRIKE_THROUGH.ordinal,
                null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val codeSpans = text.getSpans(0, text.length - 1, CustomFontSpan::class.java)
        for (span in codeSpans) {
            val mention = PublicMessage.Entity(
                PublicMessage.Entity.EntityType.CODE.ordinal,
                null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val boldItalicSpans = text.getSpans(0, text.length - 1, StyleSpan::class.java)
        for (span in boldItalicSpans) {
            var type = PublicMessage.Entity.EntityType.ITALIC.ordinal
            if (span.style == Typeface.BOLD) {
                type = PublicMessage.Entity.EntityType.BOLD.ordinal
            }
            val mention = PublicMessage.Entity(
                type, null, text.getSpanStart(span), text.getSpanEnd(span)
            )
            mentions.add(mention)
        }
        val webUrls: java.util.ArrayList<PublicMessage.Entity> = getUrls(text.toString())
        // With previews enabled, the first URL is typed URL_PREVIEW. This matches the single
        // preview that checkLinkPreview requests for the first URL.
        webUrls.forEachIndexed { index, entity ->
            if (previewEnabled && index == 0) {
                entity.type = PublicMessage.Entity.EntityType.URL_PREVIEW.ordinal
            }
            mentions.add(entity)
        }
        // Typed @usernames are added only where no entity of the same type already covers the same range
        val usernames = getUsernames(text.toString())
        mentions.addAll(usernames.filter { entity ->
            !mentions.any { it.type == entity.type && it.start == entity.start && it.end == entity.end }
        })
        return mentions
    }

    /**
     * Each match of Patterns.WEB_URL becomes a URL entity whose value is the matched text. It
     * starts at the first capturing group and ends at the end of the whole match.
     */
    private fun getUrls(text: String): ArrayList<PublicMessage.Entity> {
        val result: ArrayList<PublicMessage.Entity> = ArrayList()
        val pattern = Patterns.WEB_URL
        val matcher: Matcher = pattern.matcher(text)
        while (matcher.find()) {
            val matchStart = matcher.start(1)
            val matchEnd = matcher.end()
            val url = text.substring(matchStart, matchEnd)
            val entity =
                PublicMessage.Entity(PublicMessage.Entity.EntityType.URL.ordinal, url, matchStart, matchEnd)
            result.add(entity)
        }
        return result
    }

    private fun getUsernames(text: String): ArrayList<PublicMessage.Entity> {
        val usernames: ArrayList<PublicMessage.Entity> = ArrayList()
        try {
            val pattern = "(?<!\\w)@\\w+"
            val usernamePattern = Pattern.compile(pattern)
            val usernameMatcher = usernamePattern.matcher(text)
            while (usernameMatcher.find()) {
                val start = usernameMatcher.start(0)
                val end = usernameMatcher.end(0)
                val entity = PublicMessage.Entity(
                    PublicMessage.Entity.EntityType.USER.ordinal,
                    null, start, end
                )
                usernames.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return usernames
    }

    private fun showDmActions(text: String) {
        userNamesLyt.removeAllViews()
        val smsItem = RowUserNameItem(context)
        userNamesLyt.addView(smsItem, ViewUtils.linearMatchWrap())
        smsItem.nameTv.setText(R.string.send_sms)
        smsItem.avatar.setImageDrawable(ViewUtils.getEmptyAvatar("SMS"))
        userNamesLyt.visibility = View.VISIBLE
        smsItem.setOnClickListener{
            userNamesLyt.visibility = View.GONE
            userNamesLyt.removeAllViews()
            chatEditText.setText("$sms ")
            chatEditText.setSelection(chatEditText.text!!.length)
            smsLyt.visibility = View.VISIBLE
            smsNumber?.let { loadSmsPlans(it) }
        }
    }

    /**
     * Lists members only for channels whose recipientsCount is above zero. The member list comes
     * from the fragment's view model.
     */
    private fun searchUserName(search: String) {
        channel ?: return
        when {
            channel!!.recipientsCount > 0 -> {
                userNamesLyt.removeAllViews()
                showMembers(search, fragment.viewModel.getMembers())
            }
            else -> userNamesLyt.visibility = View.GONE
        }
    }

    /**
     * With an empty search, the first 20 members and the first 10 roles are listed. Otherwise it
     * lists, with no cap, the members whose user name, first name or last name contains the search
     * and the roles whose name contains it, ignoring case. Each row is followed by a divider inset
     * by 60dp. An exception is logged and leaves the rows built up to that point.
     */
    private fun showMembers(search: String, members: List<ChannelMemberObject>) {
        try {
            if (channel == null) return
            var userScounter = 0
            val users = ArrayList<AccountObject>()
            val roles = ArrayList<ChannelRoleObject>()
            when {
                search.isEmpty() -> {
                    if (members.isNotEmpty()) users.addAll(
                        members.subList(
                            0, min(members.size, 20)
                        ).map { it.account }
                    )
                    if (channel!!.roles.isNotEmpty()) roles.addAll(
                        channel!!.roles.subList(
                            0, min(channel!!.roles.size, 10)
                        )
                    )
                }
                else -> {
                    if (members.isNotEmpty()) users.addAll(
                        members.filter {
                            it.account.userName?.contains(search, true) == true ||
                                    it.account.firstName?.contains(search, true) == true ||
                                    it.account.lastName?.contains(search, true) == true
                        }.map { it.account }
                    )
                    if (channel!!.roles.isNotEmpty()) roles.addAll(channel!!.roles.filter {
                        it.name.contains(search, true)
                    })
                }
            }
            val llp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            )
            users.forEach {
                ++userScounter
                val userItem = RowUserNameItem(context)
                userItem.nameTv.text =
                    it.displayName ?: context.getString(R.string.user)
                if (!it.userName.isNullOrEmpty()) {
                    userItem.userNameTv.text = String.format("@%s", it.userName)
                }
                userNamesLyt.addView(userItem, ViewUtils.linearMatchWrap())
                val ll = View(context)
                ll.setBackgroundColor(theme.getColor("key_dividerGrey"))
                llp.setMargins(Theme.dp(60f), 0, 0, 0)
                userNamesLyt.addView(ll, llp)
                GlideApp.with(context)
                    .load(Uri.parse(it.displayAvatar ?: ""))
                    .placeholder(ViewUtils.getEmptyAvatar(it.displayName ?: context.getString(R.string.user)))
                    .circleCrop()
                    .into(userItem.avatar)
                userItem.setOnClickListener(getListener(it, null))
            }
            roles.forEach {
                ++userScounter
                val userItem = RowUserNameItem(context)
                userItem.nameTv.text = it.name
                userNamesLyt.addView(userItem, ViewUtils.linearMatchWrap())
                val ll = View(context)
                ll.setBackgroundColor(theme.getColor("key_dividerGrey"))
                llp.setMargins(Theme.dp(60f), 0, 0, 0)
                userNamesLyt.addView(ll, llp)
                GlideApp.with(ChatUiController.getAppContext())
                    .asBitmap()
                    .load(R.drawable.ic_role_other)
                    .into(userItem.avatar)
                userItem.setOnClickListener(getListener(null, it))
            }
            userNamesLyt.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e(TAG, "showMembers: ", e)
        }
    }

    private fun getListener(account: AccountObject?, role: ChannelRoleObject?): OnClickListener {
        return OnClickListener {
            val enteredText =
                chatEditText.text ?: return@OnClickListener
            val cursorPosition = chatEditText.selectionStart
            val postMentionText =
                enteredText.subSequence(cursorPosition, enteredText.length).toString()
            val startToCursor =
                enteredText.subSequence(0, cursorPosition).toString()
            val startIndex: Int = startToCursor.lastIndexOf("@")
            val mentionObj =
                PublicMessage.Entity(0, null, null, null)
            mentionObj.start = startIndex
            // 1 keeps the typed "@" in front of a username; display names replace it
            var plus = 1
            val mention: String = account?.let {
                mentionObj.type = PublicMessage.Entity.EntityType.USER.ordinal
                plus = 0
                (if (!it.userName.isNullOrEmpty()) {
                    plus = 1
                    it.userName!!
                } else {
                    it.displayName ?: context.getString(R.string.user)
                }).also {
                    mentionObj.value = account.accountId
                }
            } ?: run {
                // For a role, the entity value is the full role name, while the inserted text
                // drops its first character. plus stays 1, so the typed "@" remains.
                mentionObj.value = role!!.name
                mentionObj.type = PublicMessage.Entity.EntityType.ROLE.ordinal
                mentionObj.value!!.substring(1)
            }
            mentionObj.end = mention.length + startIndex + plus
            val preMentionText = enteredText.subSequence(0, startIndex + plus).toString()
            val spanText = SpannableString(
                String.format(
                    "%s%s %s",
                    preMentionText, mention, postMentionText
                )
            )
            // Existing mention spans are re-applied to the new text at the offsets they had in the
            // old text, because setText replaces the whole content.
            val spans = enteredText.getSpans(
                0,
                enteredText.length - 1,
                MentionedSpan::class.java
            )
            for (span in spans) {
                spanText.setSpan(
                    span,
                    enteredText.getSpanStart(span),
                    enteredText.getSpanEnd(span),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val span = MentionedSpan(mentionObj)
            spanText.setSpan(
                span, mentionObj.start ?: 0, mentionObj.end ?: 0,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            chatEditText.setText(spanText)
            chatEditText.setSelection((mentionObj.end ?: 0) + 1)
            userNamesLyt.visibility = View.GONE
            userNamesLyt.removeAllViews()
        }
    }


    // 160 characters per SMS, 70 when the text contains any non-ASCII character
    private fun calculateSmsCount() {

        var messageSymbolCount = 160

        val text = messageText

        // The prefix is stripped in its exact upper and lower case forms before counting.
        val messageText = text.replace(sms, "").replace(sms.lowercase(Locale.getDefault()), "").trim()

        var smsCount = 1

        if (isUnicode(messageText)) messageSymbolCount = 70

        val textLength = messageText.length

        // Parts round up. 159 or 160 characters give 1 part. 161 gives 160/160 = 1, plus 1, which
        // is 2. 321 gives 320/160 = 2, plus 1, which is 3. The remaining count is parts times the
        // limit minus the length, so 200 ASCII characters show 2 parts and 120 remaining.
        if (textLength >= messageSymbolCount) smsCount = (textLength - 1) / messageSymbolCount

        smsCount += if (textLength / messageSymbolCount > 0) 1 else 0

        if (smsCount > 1) {
            smsCountTv.visibility = View.VISIBLE
            smsCountTv.text = (smsCount).toString()
        } else {
            smsCountTv.visibility = View.GONE
        }

        smsSymbolTv.text = ((messageSymbolCount * smsCount) - messageText.trim().length).toString()

    }

    /**
     * Any character above U+007F, such as "é" or either half of an emoji's surrogate pair,
     * switches the limit to 70.
     */
    private fun isUnicode(emojiStr: String): Boolean {
        for (c in emojiStr.toCharArray()) {
            if (c > '\u007f') return true
        }
        return false
    }

    /**
     * Previews only the first URL, and only while previewEnabled is set and the network is
     * connected. lastLink stops the same URL from being requested twice in a row until closeLink
     * resets it. A result fills the link row with the description (or a default string) and with
     * the title, site name or URL, and it stores linkPreview for the next text send. An error
     * closes the row. Text without a URL closes the row. With previews off, only linkPreview is
     * cleared.
     */
    private fun checkLinkPreview(messageText: String) {

        if (previewEnabled) {

            var url = getUrls(messageText).firstOrNull()?.value

            if (url != null) {

                if (NCPCore.instance.network.isConnected()) {
                    if (url != lastLink) {
                        lastLink = url
                        bag.add(NCPCore.instance.getChatKit().channel.requestLinkInfo(lastLink!!)
                            .subscribeWith(object : UIObserver<LinkPreview.Response>() {
                                override fun onNext(result: LinkPreview.Response) {
                                    val description = result.description ?: activity.getString(R.string.description)
                                    linkText.text = result.description ?: activity.getString(R.string.description)
                                    linkLyt.visibility = View.VISIBLE
                                    linkLine.visibility = View.VISIBLE

                                    val title = result.title ?: result.siteName ?: url

                                    linkTitle.text = title
                                    linkPreview = MessageObject.LinkPreview(url, title, description, result.images?.firstOrNull())
                                }

                                override fun onError(e: Throwable) {
                                    closeLink()
                                }
                            }))
                    }
                }

            } else {
                closeLink()
            }
        } else {
            linkPreview = null
        }

    }

    /**
     * Resetting lastLink lets the same URL be requested again if it is typed later.
     */
    private fun closeLink() {
        linkLine.visibility = View.GONE
        lastLink = null
        linkLyt.visibility = View.GONE
        if (linkPreview != null) {
            linkPreview = null
        }
    }


    /**
     * Routes are asked for only while none are loaded; setPlan shows the first one.
     */
    private fun loadSmsPlans(phoneNumber: String) {
        if (planRoutes.isNotEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            loadSmsPlanRoutes(phoneNumber)
        }
    }

    /**
     * Posts its work to the UI thread. selectedRoute is the route in planRoutes whose
     * profilePlanId matches, or null, and planNumber prefers that route's callerId over number.
     * For packages the price shows the available count above the SMS label. Otherwise it shows the
     * route rate formatted in the route's currency, with USD as the default, or is left empty. The
     * number line is hidden when there is no plan number.
     */
    internal fun setPlan(profilePlanId: String, title: String?, icon: String?, number: String?, isPackage: Boolean = false) {
        activity.runOnUiThread {
            selectedRoute = planRoutes.firstOrNull { it.profilePlanId() == profilePlanId }
            planNumber = (selectedRoute?.callerId() ?: number)?.e164Number()
            planNameTv.text = title
            icon?.let { ChatUiUtils.loadImage(it, planIcon) }

            if (isPackage)
                selectedRoute?.`package`?.let {
                    planPriceTv.text = "${it.available}\n${context.getString(R.string.sms)}"
                }
            else
                selectedRoute?.route?.let {
                    planPriceTv.text = it.rate?.let { it1 -> it1.formattedAmount(it.currency ?: Currency.USD) }
                        ?: ""
                } ?: apply {
                    planPriceTv.text = ""
                }


            planNumber?.let {
                planNumberTv.text = it.toDisplayNumber()
                planNumberTv.visibility = View.VISIBLE
            } ?: apply { planNumberTv.visibility = View.GONE }

            planLyt.visibility = View.VISIBLE
            planLine.visibility = View.VISIBLE
        }


    }

    /**
     * Draws the blinking recording dot using the shared redDotPaint, whose color this init sets.
     */
    private inner class RecordDot(context: Context) : View(context) {
        private var localAlpha = 0f
        private var isIncr = false
        private var lastUpdateTime: Long = 0

        init {
            redDotPaint.color = -2468275
        }

        /**
         * Restarts the blink at full opacity; the dot fades out first.
         */
        fun resetAlpha() {
            localAlpha = 1.0f
            lastUpdateTime = System.currentTimeMillis()
            isIncr = false
            invalidate()
        }

        // Blinks the dot by fading its alpha down and up again
        override fun onDraw(canvas: Canvas) {
            // Alpha changes by the elapsed milliseconds divided by 400, so one fade from 1 to 0
            // takes about 400 ms; 100 ms between frames lowers it by 0.25. The invalidate at the
            // end requests the next frame, so the dot keeps redrawing while it is shown.
            redDotPaint.alpha = (255 * localAlpha).toInt()
            val dt = System.currentTimeMillis() - lastUpdateTime
            if (!isIncr) {
                localAlpha -= dt / 400.0f
                if (localAlpha <= 0.0f) {
                    localAlpha = 0.0f
                    isIncr = true
                }
            } else {
                localAlpha += dt / 400.0f
                if (localAlpha >= 1.0f) {
                    localAlpha = 1.0f
                    isIncr = false
                }
            }
            lastUpdateTime = System.currentTimeMillis()
            canvas.drawCircle(Theme.dp(5.0f).toFloat(), Theme.dp(5.0f).toFloat(), Theme.dp(5.0f).toFloat(), redDotPaint)
            invalidate()
        }
    }

    /**
     * Draws the large recording circle with the mic icon and, in the locked state, a small bar
     * above it. updateRecordInterface animates scale, and setLockTranslation drives the lock
     * travel.
     */
    private inner class RecordCircle @SuppressLint("ResourceType") constructor(context: Context) : View(context) {
        private var lockAnimatedTranslation = 0f

        private var startTranslation = 0f

        var scale = 0f
            set(value) {
                field = value
                invalidate()
            }

        var isSendButtonVisible = false
            private set

        init {
            paint.color = theme.getColor("key_primaryColor")
            paintRecord.color = 0x0D000000
            micDrawable = resources.getDrawable(R.drawable.ic_mic_black_24dp).mutate()
            micDrawable?.colorFilter = PorterDuffColorFilter(-0x1, PorterDuff.Mode.MULTIPLY)
        }

        fun setSendButtonInvisible() {
            isSendButtonVisible = false
            invalidate()
        }

        // Returns 0 when reset, 1 while dragging and 2 once the lock distance is reached
        fun setLockTranslation(translation: Float): Int {
            // The first call after a reset records the starting translation. Once the start minus
            // the current translation reaches dp(57), the circle locks, and later calls return 2
            // without changes until the next 10000f reset.
            if (translation == 10000f) {
                isSendButtonVisible = false
                lockAnimatedTranslation = -1f
                startTranslation = -1f
                invalidate()
                return 0
            }
            if (isSendButtonVisible) {
                return 2
            }
            if (lockAnimatedTranslation == -1f) {
                startTranslation = translation
            }
            lockAnimatedTranslation = translation
            invalidate()
            if (startTranslation - lockAnimatedTranslation >= Theme.dp(57f)) {
                isSendButtonVisible = true
                return 2
            }
            return 1
        }

        /**
         * The circle's center sits dp(170) from the top and is raised by aty, the lock travel
         * capped at dp(57). scale maps to size and icon alpha in three steps. Up to 0.5 both grow
         * linearly, so scale 0.25 gives 0.5. From 0.5 to 0.75 the size eases down to 0.9. From
         * 0.75 to 1 it returns to 1.0, giving a pulse. At full size the radius is dp(42).
         */
        override fun onDraw(canvas: Canvas) {
            val cx = measuredWidth / 2
            val cy = Theme.dp(170f)
            var aty = 0f
            if (lockAnimatedTranslation != 10000f) {
                aty = Math.max(0, (startTranslation - lockAnimatedTranslation).toInt()).toFloat()
                if (aty > Theme.dp(57f)) {
                    aty = Theme.dp(57f).toFloat()
                }
            }
            var cx2 = cy - aty.toInt()
            val alpha: Float
            val scale2: Float
            if (scale <= 0.5f) {
                alpha = scale / 0.5f
                scale2 = alpha
            } else if (scale <= 0.75f) {
                scale2 = 1.0f - (scale - 0.5f) / 0.25f * 0.1f
                alpha = 1.0f
            } else {
                scale2 = 0.9f + (scale - 0.75f) / 0.25f * 0.1f
                alpha = 1.0f
            }
            canvas.drawCircle(measuredWidth / 2.toFloat(), cx2.toFloat(), Theme.dp(42f) * scale2, paint)
            micDrawable?.setBounds(cx - micDrawable!!.intrinsicWidth / 2, cx2 - micDrawable!!.intrinsicHeight / 2, cx + micDrawable!!.intrinsicWidth / 2, cx2 + micDrawable!!.intrinsicHeight / 2)
            micDrawable?.alpha = (255 * alpha).toInt()
            micDrawable?.draw(canvas)
            val f = aty / Theme.dp(57f)
            // The bar is drawn only in the locked state, in redDotPaint at full alpha. Its
            // vertical position follows scale2 and aty.
            var lockY = if (isSendButtonVisible) {
                Theme.dp(57f) + (Theme.dp(30f) * (1.0f - scale2) - aty + Theme.dp(20f) * (1.0f - f)).toInt()
            } else {
                Theme.dp(57f) + (Theme.dp(30f) * (1.0f - scale2)).toInt() - aty.toInt()
            }

            if (isSendButtonVisible) {
                redDotPaint.alpha = 255
                rect[(cx - Theme.dp2(6.5f)).toFloat(), (lockY + Theme.dp(9f)).toFloat(), (cx + Theme.dp(6.5f)).toFloat()] = lockY + Theme.dp(22f).toFloat()
                canvas.drawRoundRect(rect, Theme.dp(1f).toFloat(), Theme.dp(1f).toFloat(), redDotPaint)
            }

        }
    }


    /**
     * A subclass of its own, so getMentions can tell underline added through the menu or an edit
     * apart from other UnderlineSpan instances in the text.
     */
    private class MyUnderlineSpan : UnderlineSpan()

    /**
     * Colors an entity's text blue and carries the entity. getMentions updates that entity with
     * the span's current range, and getListener copies such spans into the rebuilt text.
     */
    private inner class MentionedSpan(val mention: PublicMessage.Entity) : ForegroundColorSpan(Color.BLUE)

    /**
     * Callbacks the host implements to send what the composer produces. Reply ids are null when
     * nothing is attached, and the mention lists come from getMentions.
     */
    interface ChatEnterViewDelegate {
        fun needSendLocation(name: String, lat: Double, lng: Double, replyMessageId: Long?)
        fun needSendContact(name: String, number: String, accountId: String?, replyMessageId: Long?)
        fun needSendText(text: String, replyMessageId: Long?, mentions: java.util.ArrayList<PublicMessage.Entity>, linkPreview: MessageObject.LinkPreview?)
        fun needSendSms(text: String, number: String, planNumber: String?, selectedRoute: ChatPlanRoute?, replyMessageId: Long?, message: MessageObject?)
        fun needSendGif(gif: TenorMedia, text: String?, replyMessageId: Long?, mentions: java.util.ArrayList<PublicMessage.Entity>)
        fun needSendSticker(stickerId: String?, replyMessageId: Long?)
        fun needSendVoice(voice: PublicMessage.MessageMedia.MediaVoice, replyMessageId: Long?)
        fun needSendVideo(video: String, text: String?, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>)
        fun needSendPhotos(selectedPhotos: java.util.ArrayList<String>, text: String?, replyMessageId: Long?, mentions: ArrayList<PublicMessage.Entity>)
        fun needSendFiles(files: ArrayList<String>, replyMessageId: Long?)
        fun needSendAction(action: PublicMessage.MessageAction?)
        fun needSearchGif()
        fun needShowPayments()
        fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int): Boolean
        fun needEditMessage(messageId: Long, text: String, mentions: ArrayList<PublicMessage.Entity>)
        fun needSelectMessage(attachedMessageId: Long)
    }


}
