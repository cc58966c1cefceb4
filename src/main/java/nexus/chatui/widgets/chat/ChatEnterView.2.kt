package nexus.chatui.widgets.chat

import android.animation.LayoutTransition
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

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
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatPlanRoute
import nexus.chatui.ChatUiController
import nexus.chatui.R
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.utils.AppMediaController
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.widgets.MaxHeightScrollView
import nexus.chatui.widgets.emoji.ui.EmojiPopup
import nexus.chatui.widgets.mention.CustomFontSpan
import nexus.chatui.widgets.mention.MentionEditText
import nexus.core.NCPCore
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger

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

    companion object {
        val LOCATION = 8
    }

    val TAG = "ChatEnterView"
    private val GALLERY = 1
    private val VIDEO = 2
    private val FILE = 3
    private val CONTACT = 4
    private val CAPTURE = 6
    /**
     * Ids of the format items added to the text selection menu. onActionItemClicked matches on
     * these.
     */
    private val MONO = 11
    private val ITALIC = 22
    private val UNDER = 33
    private val BOLD = 44
    private val STRIKE = 55

    private val sms = "@SMS"
    private val redDotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var activity: FragmentActivity = this.fragment.requireActivity()
    private var isPaused = true

    private var bottomMenu: ChatBottomMenu? = null
    var emojiView: EmojiPopup? = null

    private var selectedPhotos = ArrayList<ChatImageUtils.PhotoEntry>()
    private var startedDraggingX = -1f

    private var attachedMessage: MessageObject? = null
    private var sendMedia = true
    private var previewEnabled = true
    var planRoutes: List<ChatPlanRoute> = emptyList()
    private val theme = Theme
    private val bag = CompositeDisposable()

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
    private var isEdited = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintRecord = Paint(Paint.ANTI_ALIAS_FLAG)

    private var delegate: ChatEnterViewDelegate? = null
    private var recordAudioVideoRunnableStarted: Boolean = false
    private var recordingAudioVideo: Boolean = false
    private var calledRecordRunnable = false
    private val rect = RectF()

    /**
     * Starts a voice recording for the current channel. Does nothing without a delegate or while
     * the fragment has no activity.
     */
    private val recordAudioVideoRunnable = Runnable {
        if (delegate != null && fragment.activity != null) {
            // Set before the permission check, so the release path treats this press as having
            // reached the runnable even when permission is missing.
            calledRecordRunnable = true
            recordAudioVideoRunnableStarted = false
            recordCircle.setLockTranslation(10000f)
            slideText.alpha = 1.0f
            slideText.translationY = 0.0f

            // Without record-audio permission the runnable stops here, before startRecording and
            // before the drag origin is reset.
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
            // Keeps ancestors from intercepting the touch stream, so slide-to-cancel moves keep
            // reaching the button's listener.
            audioVideoButtonContainer.parent.requestDisallowInterceptTouchEvent(
                true
            )
        }
    }

    /**
     * Distance in px the finger must travel left to cancel. It is recomputed when a drag origin is
     * taken and kept within (0, 80 dp].
     */
    private var distCanMove = Theme.dp(80f).toFloat()

    init {

        isFocusable = true
        isFocusableInTouchMode = true
        // FrameLayout skips its own onDraw by default. This turns drawing on.
        setWillNotDraw(false)
        // Observers are registered during construction, so recording and album events arrive from
        // the start.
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

        setBackgroundColor(theme.getColor(Theme.key_whiteBackground))

        val mainLyt = LinearLayout(activity)
        // Showing or hiding any row in mainLyt is animated by this transition.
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
        // The empty listener makes the row clickable, so it consumes taps itself.
        linkLyt.setOnClickListener { v: View? -> }

        val rpIcon = ImageView(activity)
        // This params object is also handed to attachIcon below. Both views share it, so changing
        // it changes both rows.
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
        // txLp is shared with attachTextLyt as well, so its weight applies to both rows.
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
            // previewEnabled is turned off before closeLink runs.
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

        // Tapping the reply row asks the delegate to select the replied message, and only when
        // replyMsgId is set.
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
        planLyt.setDebounceClickListener {

            // Nothing happens until an SMS number is set. The callback fills the three plan labels
            // and ignores its fourth value.
            smsNumber?.let { number ->
                ChatUiController.delegate?.selectSmsPlan(
                    fragment,
                    number
                ) { planName, planNumber, planPrice, _ ->
                    planNameTv.text = "$planName"
                    planNumberTv.text = "$planNumber"
                    planPriceTv.text = "$planPrice"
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
            setDebounceClickListener {
                // A picker appears only when the channel owner has more than one phone. With one
                // or none, tapping does nothing.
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
                    }
                }
            }
        }

        ImageView(activity).apply {
            smsLyt.addView(this, ViewUtils.linearParams(18, 18).apply { setMargins(p5, 0, p5, 0) })
            setImageResource(R.drawable.ic_arrow_down)
            setColorFilter(theme.getColor(Theme.key_primaryColor))
        }

        // A weighted spacer pushes the count, symbol and cost views to the far end of the row.
        smsLyt.addView(View(context), ViewUtils.linearParams(0, 1, 1f))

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

        attachButton.setOnClickListener {
            // The keyboard is hidden before the menu shows.
            ViewUtils.hideSoftKeyboard(activity, chatEditText)

            // The SMS option needs both sendSms and a chosen number. Payment needs both
            // sendPayment and canPayment.
            bottomMenu?.show(sendMedia, sendSms && smsNumber != null, sendPayment && canPayment)
        }

        val textSize = ChatUiUtils.getMsgTextSize()
        chatEditText = object : MentionEditText(activity) {}

        chatEditText.setHashtagEnabled(false)
        chatEditText.setHyperlinkEnabled(false)
        chatEditText.setMentionColor(theme.getColor(Theme.key_primaryColor))
        chatEditText.setBackgroundDrawable(null)
        chatEditText.setTextColor(theme.getColor(Theme.key_rowTextBlack))
        chatEditText.setHintTextColor(0xffb2b2b2.toInt())
        chatEditText.setBackgroundColor(theme.getColor(Theme.key_whiteBackground))
        chatEditText.setHint(resources.getString(R.string.type_message))
        // No fullscreen extract UI in landscape
        chatEditText.setImeOptions(268435456)
        // OR keeps the input type flags the field already has, then adds sentence capitalisation
        // and multi-line.
        chatEditText.setInputType(
            chatEditText.getInputType() or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        )
        // LengthFilter caps the field at 5000 characters. Longer input, pasted text included, is
        // cut to fit.
        chatEditText.setFilters(
            arrayOf<InputFilter>(
                InputFilter.LengthFilter(5000)
            )
        ) // Set a max value
        chatEditText.setMinHeight(Theme.dp(48f))
        chatEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())

        val params = ViewUtils.frameMatchWrap(Gravity.BOTTOM)
        // The left and right margins match the 48 and 38 widths given to the attach and emoji
        // buttons in the same frame, so text never runs under them.
        params.setMargins(Theme.dp(48f), 0, Theme.dp(38f), 0)
        frameLayout.addView(chatEditText, params)

        // Tapping the field closes an open emoji popup.
        chatEditText.setOnClickListener {
            if (emojiView != null && emojiView!!.isShowing) {
                emojiView!!.dismiss()
            }
        }

        // Hands text to textChanged at most once per 150 ms pause, and only when it differs from
        // the last value delivered. Typing "hey" quickly and then pausing yields one call with
        // "hey". Debounce emits on a background scheduler, so observeOn brings the value back to
        // the main thread before views are touched.
        Observable.create<String> { sub ->
            chatEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    sub.onNext(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }
            .debounce(150, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text: String -> textChanged(text) }

        chatEditText.setCustomSelectionActionModeCallback(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                try {
                    // Custom format items take orders starting at size - 1. With 4 existing items
                    // they get orders 3 to 7.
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

            // Returning false reports that the menu was not changed on prepare.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // The text is copied, the span is set over the current selection, and the result
                // is written back with setText. Because setText moves the cursor, it is placed at
                // the old selection end afterwards.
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
                // Items this callback did not add are left for the system to handle.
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
        // Added after the text field and both buttons in the same frame, so when shown it covers
        // them. Its touch listener swallows every touch meant for them.
        frameLayout.addView(recordPanel, FrameLayout.LayoutParams(-1, dp(48f), Gravity.BOTTOM))
        recordPanel.setOnTouchListener(OnTouchListener { view, motionEvent -> true })

        slideText = LinearLayout(activity)
        slideText.orientation = LinearLayout.HORIZONTAL
        slideText.gravity = Gravity.CENTER_VERTICAL
        val params1 = ViewUtils.frameWrapWrap(Gravity.CENTER_VERTICAL)
        params1.setMargins(dp(30f), 0, 0, 0)
        recordPanel.addView(slideText, params1)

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

        val params2 = ViewUtils.linearWrapWrap()
        params2.gravity = Gravity.CENTER_VERTICAL
        params2.leftMargin = dp(6f)
        slideText.addView(textView, params2)

        val container12 = LinearLayout(activity)
        container12.orientation = LinearLayout.HORIZONTAL
        container12.setPadding(dp(13f), 0, 0, 0)
        container12.setBackgroundColor(theme.getColor(Theme.key_blockView))
        recordPanel.addView(container12, ViewUtils.frameWrapWrap(Gravity.CENTER_VERTICAL))

        recordDot = RecordDot(
            activity
        )
        val params4 = LinearLayout.LayoutParams(dp(11f), dp(11f))
        params4.gravity = Gravity.CENTER_VERTICAL
        params4.setMargins(0, 0, 0, 0)
        container12.addView(recordDot, params4)

        recordTimeText = TextView(activity)
        recordTimeText.setText("00:00")
        recordTimeText.setTextColor(theme.getColor(Theme.key_recordTime))
        recordTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        val params5 = ViewUtils.linearWrapWrap()
        params5.gravity = Gravity.CENTER_VERTICAL
        params5.setMargins(dp(6f), 0, 0, 0)
        container12.addView(recordTimeText, params5)

        val sendButtonContainer = FrameLayout(activity)
        val params12 = LinearLayout.LayoutParams(dp(48f), dp(48f))
        params12.gravity = Gravity.BOTTOM
        containerLyt.addView(sendButtonContainer, params12)

        audioVideoButtonContainer = FrameLayout(activity)
        audioVideoButtonContainer.setBackgroundColor(theme.getColor(Theme.key_whiteBackground))
        audioVideoButtonContainer.setSoundEffectsEnabled(false)
        audioVideoButtonContainer.setBackgroundResource(
            ViewUtils.selectableBorderlessId(activity)
        )
        sendButtonContainer.addView(audioVideoButtonContainer, ViewUtils.frameParams(48, 48))
        // Drives hold-to-record. A press starts recording at once and a release stops it. Dragging
        // left moves the "slide to cancel" text, and going past distCanMove cancels the recording.
        audioVideoButtonContainer.setOnTouchListener(OnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // While recordCircle shows its send button, a press only stops a recording that
                // actually reached the runnable. It returns false so the view's own touch handling
                // gets the event.
                if (recordCircle.isSendButtonVisible) {
                    if (calledRecordRunnable) {
                        startedDraggingX = -1f
                        AppMediaController.getInstance().stopRecording(false)
                        recordingAudioVideo = false
                        updateRecordInterface()
                    }
                    return@OnTouchListener false
                }
                // Called directly rather than posted, so recording starts on the press itself.
                recordAudioVideoRunnable.run()
            } else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                if (recordCircle.isSendButtonVisible) {
                    return@OnTouchListener false
                }
                // A start that is still queued is cancelled rather than stopped.
                // stopRecording(false) runs only once the runnable has executed.
                if (recordAudioVideoRunnableStarted) {
                    AppUIController.cancelRunOnUIThread(recordAudioVideoRunnable)
                } else if (calledRecordRunnable) {
                    startedDraggingX = -1f
                    AppMediaController.getInstance().stopRecording(false)
                }
                recordingAudioVideo = false
                // Runs on every release or cancel that gets past the send-button check, whether or
                // not recording began.
                updateRecordInterface()
            } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                if (recordingAudioVideo) {
                    var x = motionEvent.x
                    val y = motionEvent.y

                    if (recordCircle.isSendButtonVisible) {
                        return@OnTouchListener false
                    }

                    // Sliding left past distCanMove cancels the recording
                    if (x < -distCanMove) {
                        // Stops with true here, while the release path passes false. It also tells
                        // the delegate the action was cancelled.
                        AppMediaController.getInstance().stopRecording(true)
                        recordingAudioVideo = false
                        updateRecordInterface()
                        if (delegate != null)
                            delegate!!.needSendAction(PublicMessage.MessageAction.cancel)
                    }

                    // Offsets x by the container's position before it is compared with slideText's
                    // position or stored as the drag origin.
                    x += audioVideoButtonContainer.x
                    val params = slideText.layoutParams as FrameLayout.LayoutParams
                    // -1 means no drag origin yet. The text follows the finger only after an
                    // origin has been stored below.
                    if (startedDraggingX != -1f) {
                        var dist = (x - startedDraggingX)
                        params.leftMargin = dp(30f) + dist.toInt()
                        slideText.layoutParams = params
                        // Fades the text as it moves left. With distCanMove at 228 px, a drag of
                        // -114 px gives 1 + (-114 / 228) = 0.5. Results are clamped to 0..1.
                        var alpha = 1.0f + dist / distCanMove
                        if (alpha > 1) {
                            alpha = 1f
                        } else if (alpha < 0) {
                            alpha = 0f
                        }
                        slideText.alpha = alpha
                    }
                    // The drag origin is taken the first time the finger comes within 30 dp to the
                    // right of the slide text's right edge.
                    if (x <= slideText.getX() + slideText.getWidth() + dp(30f)) {
                        if (startedDraggingX == -1f) {
                            startedDraggingX = x
                            // Half of the width left after the text and a 48 dp button, capped at
                            // 80 dp. A non-positive result also falls back to 80 dp. At density 3
                            // with a 1000 px panel and 400 px text: (1000 - 400 - 144) / 2 = 228
                            // px. That is below the 240 px cap, so 228 is kept.
                            distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48f)) / 2.0f
                            if (distCanMove <= 0) {
                                distCanMove = dp(80f).toFloat()
                            } else if (distCanMove > dp(80f)) {
                                distCanMove = dp(80f).toFloat()
                            }
                        }
                    }
                    // Dragging right past the resting 30 dp margin snaps the text back and
                    // restores full opacity. It also clears the origin, so the next leftward drag
                    // starts fresh.
                    if (params.leftMargin > dp(30f)) {
                        params.leftMargin = dp(30f)
                        slideText.layoutParams = params
                        slideText.alpha = 1.0f
                        startedDraggingX = -1f
                    }
                }
            }
            // Passing the event on keeps the container's pressed-state background working, while
            // the listener still consumes every event.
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

        recordCircle = RecordCircle(activity)

        val circleParam = ViewUtils.frameParams(124, 194, Gravity.BOTTOM or Gravity.RIGHT)
        circleParam.setMargins(0, 0, Theme.dp(-36f), 0)

        // Added to the outer parent rather than this bar, so the circle can extend beyond the bar.
        // The -36 dp right margin pushes it past the parent's right edge.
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

        // With an attached message, the button saves the edit when isEdited is set and otherwise
        // sends. With nothing attached it always sends.
        sendButton.setOnClickListener {
            if (attachedMessage != null) {
                if (isEdited) saveEditedMessage()
                else {
                    sendMessage()
                }
            } else sendMessage()
        }

        edtProgressView =
            ProgressBar(activity, null, android.R.attr.progressBarStyleSmall).apply {
                visibility = GONE
                sendButtonContainer.addView(this, ViewUtils.frameNoDp(-2, -2, Gravity.CENTER))
            }

        // Until this finishes, and whenever it throws, canPayment stays false, so a menu opened
        // early leaves payment out.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                canPayment = ChatUiController.delegate?.canSendMoney() ?: false
            } catch (ioException: java.lang.Exception) {
                ioException.printStackTrace()
            }
        }

    }

    /**
     * A separate class, so underline added from the format menu can be told apart by type from
     * other UnderlineSpan instances in the text.
     */
    private inner class MyUnderlineSpan : UnderlineSpan() {}

}
