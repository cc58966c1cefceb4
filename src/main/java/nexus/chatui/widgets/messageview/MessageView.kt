/*
 * Renders one chat message as a list row: the constructor builds the whole view tree once, and
 * bind() reshapes it for each message. That tree holds a date and unread header, an avatar, a
 * bubble with author name, reply preview, media, text, link preview and a time and status strip,
 * plus a reaction chip. bind() first applies outgoing or incoming colours and alignment, then
 * setBubble() picks the bubble shape, and a per-type setter shows or hides child views and starts
 * or observes transfers. Last come padding, status ticks, reply data and reactions.
 * TaskProgressObserver listeners update the progress overlays on the UI thread. bind() must run
 * before onAttachedToWindow or any listener does its work, because currentMessage and activity are
 * lateinit.
 */
package nexus.chatui.widgets.messageview

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.utils.WaveGravity

import java.io.File
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.utils.TextDrawable
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.MessageObject
import nexus.chatui.R
import nexus.chatui.utils.AppMediaController
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.utils.GlideApp
import nexus.chatui.utils.GlideBlurTransformation
import nexus.chatui.utils.PhoneNumUtils
import nexus.chatui.utils.WaveFormUtils
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatImageView
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.chat.RoundedImageView
import nexus.chatui.widgets.emoji.ui.EmojiManager
import nexus.chatui.widgets.mention.CustomFontSpan
import nexus.chatui.widgets.rows.RowNameWithCategory
import nexus.core.NCPCore
import nexus.core.controllers.FileTask
import nexus.core.controllers.TaskProgressObserver
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.extentions.displayName
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.FieldKey

/**
 * Child views are created once and reused across messages, so each per-type setter hides the views
 * other types turn on. A row bound to a voice message may next be bound to an image, and any view
 * a setter forgets to hide keeps its old state.
 */
class MessageView(ctx: Context) : RelativeLayout(ctx) {

    /**
     * Read by bind, so setChannelType must be called first. "DM" hides avatars and author names on
     * incoming messages. "Saved" and "Broadcast" show every sent message with the seen tick.
     */
    private var channelType: String = "DM"
    /**
     * Receives every user action from the row. Each call goes through ?., so with no delegate set,
     * clicks, seen acks and send actions are ignored.
     */
    var delegate: MessageItemDelegate? = null

    lateinit var dateTv: TextView
    lateinit var unreadMsgTv: TextView
    lateinit var avatarImageView: AvatarImageView
    private lateinit var bubbleReactLyt: RelativeLayout
    lateinit var bubbleLayout: FrameLayout
    private lateinit var reactionTv: ChatTextView
    /**
     * Holds the same text as reactionTv but stays INVISIBLE inside the bubble. An invisible view
     * still takes layout space, so the bubble is measured at least as wide as the reaction strip
     * drawn below it.
     */
    private lateinit var hidedReactTv: ChatTextView
    private lateinit var messageAuthorName: RowNameWithCategory
    private lateinit var replyMessageLyt: LinearLayout
    private lateinit var replyLine: View
    lateinit var replyMessageImage: ImageView
   internal lateinit var replyMessageName: TextView
   internal lateinit var replyMessageText: ChatTextView
    private lateinit var messageContent: FrameLayout

    lateinit var messageImageView: RoundedImageView
    private lateinit var imageDescTv: ChatTextView
    private lateinit var messageMainLayout: LinearLayout
    private lateinit var messageAttachThumb: AvatarImageView
    private lateinit var playBtn: ImageView
    private lateinit var downloadProgress: ChatImageView
    private lateinit var callImg: ImageView

    private lateinit var messageTextLayout: LinearLayout
    private lateinit var messagePrimaryText: ChatTextView
    private lateinit var voiceDurationText: TextView
    private lateinit var voiceSeekBar: WaveformSeekBar
    private lateinit var messageSecondaryText: TextView

    private lateinit var linkLyt: LinearLayout
    private lateinit var linkTitle: TextView
    private lateinit var linkDescription: TextView
    private lateinit var linkImage: RoundedImageView
    private lateinit var linkLine: View

    private lateinit var infoLayout: LinearLayout
    private lateinit var seenCountLyt: LinearLayout
    private lateinit var seenCountImg: ImageView
    private lateinit var seenCountTv: TextView
    private lateinit var seenLine: View

    private lateinit var editView: TextView
    private lateinit var messageTimeView: TextView
    private lateinit var messageStatusView: ImageView

    /**
     * Supplies the author name colour in setAvatar, keyed by the display name.
     */
    private lateinit var generator: TextDrawable.ColorGenerator
    /**
     * Default inner padding of the bubble, 7dp. bind restores it for every message before media
     * layouts override it.
     */
    private var bubblePad = 0
    /**
     * Set by the image, video, file and audio setters from the media size, or 0 when the size is
     * null. The file and audio setters read it for the size text. Other types leave the previous
     * value in place.
     */
    private var fileSize = 0L
    var ctx: Context = ctx

    /**
     * Builds the full hierarchy. Row header first, then the avatar and the bubble/reaction group,
     * then the bubble contents top to bottom: author name, reply strip, media or main content,
     * link preview, info strip.
     */
    init {

        val typeface = Theme.font_2


        // Animates child add, remove and visibility changes. Showing or hiding views in bind
        // therefore animates instead of jumping.
        layoutTransition = LayoutTransition()

        generator = TextDrawable.ColorGenerator.MATERIAL

        val marginPadding = Theme.dp(5f)
        val messagePadding = Theme.dp(10f)

        bubblePad = Theme.dp(7f)
        setPadding(messagePadding, 0, messagePadding, 0)

        // Row spans the list width with 2dp above and 1dp below. Horizontal spacing comes from the
        // 10dp side padding set just before.
        val parentLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        parentLayoutParams.setMargins(0, Theme.dp(2f), 0, Theme.dp(1f))
        layoutParams = parentLayoutParams

        val dataLyt = LinearLayout(context)
        dataLyt.orientation = LinearLayout.VERTICAL
        dataLyt.gravity = Gravity.CENTER
        // The avatar and the bubble group are both placed BELOW this id, so the header always
        // stays on top even when it is empty.
        dataLyt.id = R.id.unread_messages_id
        addView(dataLyt, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        dateTv = TextView(context)
        dateTv.setTextColor(Theme.getColor("key_rowTextBlack"))

        dateTv.setPadding(marginPadding, 0, marginPadding, Theme.dp(1f))
        dateTv.visibility = View.GONE
        dateTv.gravity = Gravity.CENTER

        // The date label is one sp smaller than message text. For example, a message size of 16
        // gives 15sp.
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 1).toFloat())
        dateTv.typeface = typeface

        val dateTvparams = ViewUtils.linearWrapWrap()
        dateTvparams.bottomMargin = marginPadding
        dataLyt.addView(dateTv, dateTvparams)

        unreadMsgTv = TextView(context)
        unreadMsgTv.setBackgroundColor(Theme.getColor("key_dividerGrey"))
        unreadMsgTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        unreadMsgTv.setPadding(marginPadding, Theme.dp(3f), marginPadding, Theme.dp(3f))
        unreadMsgTv.isSingleLine = true
        unreadMsgTv.visibility = GONE

        unreadMsgTv.gravity = Gravity.CENTER

        unreadMsgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        unreadMsgTv.typeface = typeface

        unreadMsgTv.setText(R.string.unread_messages)

        val unreadMsglp = ViewUtils.linearMatchWrap()
        unreadMsglp.bottomMargin = marginPadding

        dataLyt.addView(unreadMsgTv, unreadMsglp)


        avatarImageView = AvatarImageView(context)
        avatarImageView.image.setImageResource(R.drawable.ic_avatar)
        avatarImageView.visibility = GONE
        avatarImageView.isClickable = true
        avatarImageView.setOnClickListener {

            delegate?.onAvatarClick(currentMessage)

        }
        // A 36dp avatar pinned to the bottom so it lines up with the last line of the bubble. bind
        // replaces these params to switch sides.
        val avatarLayoutParams = LayoutParams(Theme.dp(36f), Theme.dp(36f))
        avatarLayoutParams.addRule(ALIGN_PARENT_LEFT, -1)
        avatarLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
        avatarLayoutParams.addRule(BELOW, R.id.unread_messages_id)
        addView(avatarImageView, avatarLayoutParams)

        // Groups the bubble and its reaction chip so bind can move both to the left or right with
        // one set of rules.
        bubbleReactLyt = RelativeLayout(context)

        val rlp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        rlp.addRule(BELOW, R.id.unread_messages_id)
        addView(bubbleReactLyt, rlp)

        bubbleLayout = FrameLayout(context)
        bubbleLayout.setPadding(bubblePad, bubblePad, bubblePad, bubblePad)
        // reactionLp in bind anchors the chip BELOW and ALIGN_START/ALIGN_END of this id, so the
        // id must stay unique within the row.
        bubbleLayout.id = R.id.bubble_layout_id
        bubbleLayout.isClickable = true
        bubbleLayout.layoutTransition = LayoutTransition()
        bubbleLayout.isFocusable = true

        // Minimum size from dimens keeps very short messages, such as a single character, from
        // producing a tiny bubble.
        bubbleLayout.minimumHeight = resources.getDimensionPixelSize(R.dimen.chat_item_view_bubble_min_height)
        bubbleLayout.minimumWidth = resources.getDimensionPixelSize(R.dimen.chat_item_view_bubble_min_width)
        bubbleReactLyt.addView(bubbleLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // Reaction chip drawn under the bubble. bind gives it a -7dp top margin so it overlaps the
        // bubble's lower edge, and a rounded background per side.
        reactionTv = ChatTextView(context)
        reactionTv.setEmojiSize(Theme.dp(18f))
        reactionTv.visibility = GONE
        reactionTv.isSingleLine = true
        reactionTv.setPadding(marginPadding, Theme.dp(2f), marginPadding, Theme.dp(3f))
        reactionTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        reactionTv.typeface = typeface

        reactionTv.setTextColor(Theme.getColor("key_incMsgText"))
        val reactionLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        bubbleReactLyt.addView(reactionTv, reactionLp)
        reactionTv.setOnClickListener {

            delegate?.onEmojiClick(currentMessage)
        }

        hidedReactTv = ChatTextView(context)
        hidedReactTv.setEmojiSize(Theme.dp(18f))
        hidedReactTv.visibility = INVISIBLE
        hidedReactTv.isSingleLine = true
        hidedReactTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        bubbleLayout.addView(hidedReactTv, ViewUtils.frameWrapWrap())

        val bubbleContent = LinearLayout(context)
        bubbleContent.layoutTransition = LayoutTransition()
        bubbleContent.orientation = LinearLayout.VERTICAL
        val flp = ViewUtils.frameWrapWrap()
        flp.gravity = Gravity.CENTER_VERTICAL
        bubbleLayout.addView(bubbleContent, flp)
        // Author row inside the bubble. It is shown only for incoming messages in non-DM channels
        // when the previous message is from another author.
        messageAuthorName = RowNameWithCategory(context, 14f, Gravity.CENTER_VERTICAL, 2f)
        messageAuthorName.nameTv.setTextColor(Theme.getColor("key_statusBar"))
        messageAuthorName.visibility = GONE
        messageAuthorName.nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        messageAuthorName.setPadding(0, 0, 0, Theme.dp(1f))
        bubbleContent.addView(messageAuthorName, ViewUtils.linearWrapWrap())

        // Quoted message strip at the top of the bubble. setReplyMessageData fills it and makes it
        // clickable.
        replyMessageLyt = LinearLayout(context)
        replyMessageLyt.visibility = GONE
        replyMessageLyt.isClickable = true
        replyMessageLyt.isFocusable = true
        replyMessageLyt.layoutTransition = LayoutTransition()
        replyMessageLyt.setBackgroundResource(ViewUtils.selectableResId(context))
        replyMessageLyt.gravity = Gravity.CENTER_VERTICAL

        replyMessageLyt.orientation = LinearLayout.HORIZONTAL
        replyMessageLyt.setPadding(marginPadding, 0, 0, marginPadding)
        replyMessageLyt.minimumWidth = Theme.dp(50f)
        bubbleContent.addView(replyMessageLyt, ViewUtils.linearWrapWrap())

        replyLine = View(context)
        replyLine.background = ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(1f))
        replyMessageLyt.addView(replyLine, ViewUtils.linearParams(2, 35))


        replyMessageImage = ImageView(context)
        val replyImageLayoutParams: LinearLayout.LayoutParams = ViewUtils.linearParams(35, 35)
        replyImageLayoutParams.marginStart = marginPadding
        replyMessageLyt.addView(replyMessageImage, replyImageLayoutParams)

        replyMessageImage.visibility = GONE
        replyMessageImage.scaleType = ImageView.ScaleType.CENTER_CROP


        val replyTextsLayout = LinearLayout(context)

        replyTextsLayout.orientation = LinearLayout.VERTICAL

        replyTextsLayout.setPadding(marginPadding, 0, marginPadding, 0)
        val replytext: LinearLayout.LayoutParams = ViewUtils.linearWrapWrap()
        replytext.weight = 1f
        replyMessageLyt.addView(replyTextsLayout, replytext)


        replyMessageName = TextView(context)
        replyTextsLayout.addView(replyMessageName, ViewUtils.linearWrapWrap())
        replyMessageName.setText(R.string.user)
        replyMessageName.isSingleLine = true
        replyMessageName.ellipsize = TextUtils.TruncateAt.END
        replyMessageName.setTextColor(Theme.getColor("key_primaryColor"))
        replyMessageName.setTypeface(typeface, Typeface.BOLD)

        replyMessageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())

        replyMessageText = ChatTextView(context)
        replyTextsLayout.addView(replyMessageText, ViewUtils.linearWrapWrap())
        replyMessageText.typeface = typeface


        replyMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())

        replyMessageText.isSingleLine = true
        replyMessageText.ellipsize = TextUtils.TruncateAt.END
        replyMessageText.setText(R.string.message)


        // A FrameLayout, so the image/caption column and the horizontal main layout share the same
        // space. Per-type setters hide whichever one does not apply.
        messageContent = FrameLayout(context)
        messageContent.minimumWidth = 0
        bubbleContent.addView(messageContent, ViewUtils.linearWrapWrap())


        val imageDescLayout = LinearLayout(context)
        imageDescLayout.orientation = LinearLayout.VERTICAL
        messageContent.addView(imageDescLayout, ViewUtils.frameWrapWrap())


        // The initial width comes from the image dimen. For media, bind replaces its params with
        // the computed media size.
        messageImageView = RoundedImageView(context)
        messageImageView.visibility = GONE
        messageImageView.imageView.adjustViewBounds = true
        imageDescLayout.addView(
            messageImageView,
            resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        imageDescTv = ChatTextView(context)
        imageDescTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ChatUiUtils.getMsgTextSize().toFloat())
        imageDescTv.setEmojiSizeRes(R.dimen.chat_item_view_emoji_size, false)
        imageDescTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        imageDescTv.typeface = typeface
        imageDescTv.setPadding(marginPadding, 0, marginPadding, 0)
        imageDescTv.visibility = GONE
        imageDescLayout.addView(imageDescTv, ViewUtils.linearMatchWrap())

        // Horizontal row of attachment thumbnail, call icon and text column, used by file, audio,
        // contact, call and text messages.
        messageMainLayout = LinearLayout(context)
        messageMainLayout.gravity = Gravity.CENTER_VERTICAL
        messageMainLayout.orientation = LinearLayout.HORIZONTAL

        messageContent.addView(messageMainLayout, ViewUtils.frameWrapWrap())

        messageAttachThumb = AvatarImageView(context)
        messageAttachThumb.visibility = GONE
        messageAttachThumb.setPadding(marginPadding, 0, marginPadding, 0)
        val avatarthumb: LinearLayout.LayoutParams = ViewUtils.linearParams(40, 40)
        avatarthumb.setMargins(0, 0, marginPadding, 0)
        messageMainLayout.addView(messageAttachThumb, avatarthumb)


        // Added to bubbleLayout rather than the content rows, so it is drawn over the bubble
        // content. bind moves it between CENTER_VERTICAL and BOTTOM.
        playBtn = ImageView(context)
        playBtn.visibility = View.GONE
        playBtn.scaleType = ImageView.ScaleType.FIT_CENTER
        playBtn.setImageResource(R.drawable.ic_play)
        playBtn.setPadding(marginPadding, 0, marginPadding, 0)
        playBtn.visibility = View.GONE

        val playparams = ViewUtils.frameParams(40, 40, Gravity.CENTER_VERTICAL)
        bubbleLayout.addView(playBtn, playparams)


        // Overlay used for file, audio and voice transfers. It shares the frame position of
        // playBtn and gets the same params object in bind.
        downloadProgress = ChatImageView(context)
        downloadProgress.visibility = View.GONE
        downloadProgress.progress.setProgress(20f, false)
        bubbleLayout.addView(downloadProgress, ViewUtils.frameParams(40, 40, Gravity.CENTER_VERTICAL))

        callImg = ImageView(context)
        val lp = ViewUtils.linearParams(40, 40)
        lp.setMargins(0, 0, marginPadding, 0)
        messageMainLayout.addView(callImg, lp)
        callImg.visibility = View.GONE
        callImg.isClickable = true
        callImg.setPadding(Theme.dp(3f), 0, Theme.dp(3f), 0)

        callImg.setOnClickListener {
            delegate?.onCallClick(currentMessage)

        }


        // Vertical column of primary text, voice duration, waveform and secondary text.
        messageTextLayout = LinearLayout(context)
        messageTextLayout.orientation = LinearLayout.VERTICAL
        messageMainLayout.addView(messageTextLayout, ViewUtils.linearWrapWrap())

        messagePrimaryText = ChatTextView(context)
        messagePrimaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ChatUiUtils.getMsgTextSize().toFloat())
        messagePrimaryText.setEmojiSizeRes(R.dimen.chat_item_view_emoji_size, false)
        messagePrimaryText.setTextColor(Theme.getColor("key_rowTextBlack"))
        messagePrimaryText.typeface = typeface
        messageTextLayout.addView(messagePrimaryText, ViewUtils.linearMatchWrap())


        voiceDurationText = TextView(context)
        voiceDurationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        voiceDurationText.visibility = View.GONE
        voiceDurationText.isAllCaps = true
        voiceDurationText.typeface = typeface
        val voiceDurationTextParams: LinearLayout.LayoutParams = ViewUtils.linearWrapWrap()
        voiceDurationTextParams.gravity = Gravity.END
        messageTextLayout.addView(voiceDurationText, voiceDurationTextParams)

        // Disabled so the user cannot drag it. Its progress is set only by
        // updateAudioPlayingProgress and updatePlayImage, and its samples by setVoiceData.
        voiceSeekBar = WaveformSeekBar(context)
        voiceSeekBar.waveWidth = 4f
        voiceSeekBar.waveGap = 1f
        voiceSeekBar.waveMinHeight = 2f
        voiceSeekBar.waveCornerRadius = 5f
        voiceSeekBar.waveGravity = WaveGravity.CENTER
        voiceSeekBar.waveBackgroundColor = Color.GRAY
        voiceSeekBar.waveProgressColor = Color.WHITE
        voiceSeekBar.minimumWidth = Theme.dp(160f)
        voiceSeekBar.sample = IntArray(0)

        voiceSeekBar.visibility = View.GONE
        voiceSeekBar.isEnabled = false
        voiceSeekBar.progress = 0f
        val voiceSeekBarParams: LinearLayout.LayoutParams = ViewUtils.linearParams(160, 20)
        // Starts the waveform 45dp from the start edge. That is where playBtn and downloadProgress
        // are drawn over the bubble.
        voiceSeekBarParams.marginStart = Theme.dp(45f)
        messageTextLayout.addView(voiceSeekBar, voiceSeekBarParams)

        messageSecondaryText = TextView(context)
        messageSecondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())
        messageSecondaryText.visibility = View.GONE
        messageSecondaryText.typeface = typeface
        messageTextLayout.addView(messageSecondaryText, ViewUtils.linearWrapWrap())


        // Link preview block. createMention calls showLinkPreview, which shows it only for TEXT
        // messages that carry a URL_PREVIEW entity.
        linkLyt = LinearLayout(context)
        linkLyt.visibility = GONE
        linkLyt.setPadding(0, marginPadding, 0, marginPadding)
        linkLyt.gravity = Gravity.CENTER_VERTICAL
        linkLyt.orientation = LinearLayout.HORIZONTAL
        bubbleContent.addView(linkLyt, ViewUtils.linearWrapWrap())

        val linkLinearLayout = LinearLayout(context)
        linkLinearLayout.minimumWidth = resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size)
        linkLinearLayout.orientation = LinearLayout.VERTICAL
        linkLinearLayout.setPadding(marginPadding, 0, 0, 0)
        linkLyt.addView(linkLinearLayout, ViewUtils.linearWrapWrap())

        linkTitle = TextView(context)

        linkLinearLayout.addView(linkTitle, ViewUtils.linearWrapWrap())
        linkTitle.text = NCPCore.applicationName

        linkTitle.setTypeface(typeface, Typeface.BOLD)

        linkTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())


        linkDescription = ChatTextView(context)


        linkLinearLayout.addView(linkDescription, ViewUtils.linearWrapWrap())
        linkDescription.typeface = typeface


        linkDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())
        linkDescription.setText(R.string.description)

        linkImage = RoundedImageView(context)
        linkImage.imageView.adjustViewBounds = true
        val linkImageParams: LinearLayout.LayoutParams = ViewUtils.linearWrapWrap()
        linkImageParams.topMargin = marginPadding
        linkLinearLayout.addView(linkImage, linkImageParams)

        linkImage.imageView.setBackgroundColor(resources.getColor(R.color.grey_soft))
        linkImage.setBubbleType(true, Theme.dp(8f), Bubble.NOT_ANGLE)


        linkLine = View(context)
        linkLine.background = ViewUtils.getRect(Color.WHITE, marginPadding)
        // Inserted at index 0 so the accent bar sits before the preview texts. bind later
        // recolours its background per side.
        linkLyt.addView(linkLine, 0, ViewUtils.linearParams(Theme.dp(2f), -1, 0f))


        // Strip of seen count, edited label, time and status tick. The negative top margin pulls
        // it up against the content above.
        infoLayout = LinearLayout(context)


        infoLayout.orientation = LinearLayout.HORIZONTAL
        infoLayout.gravity = Gravity.CENTER_VERTICAL
        val fParams: LinearLayout.LayoutParams = ViewUtils.linearWrapWrap()
        fParams.setMargins(0, -Theme.dp(2f), -Theme.dp(1f), 0)
        fParams.gravity = Gravity.END
        bubbleContent.addView(infoLayout, fParams)

        // Starts GONE, and nothing in this class makes it visible.
        seenCountLyt = LinearLayout(context)
        seenCountLyt.orientation = LinearLayout.HORIZONTAL
        seenCountLyt.gravity = Gravity.CENTER_VERTICAL
        seenCountLyt.visibility = View.GONE
        infoLayout.addView(seenCountLyt, ViewUtils.linearWrapWrap())

        seenCountImg = ImageView(context)
        seenCountImg.setImageResource(R.drawable.ic_seen_count)

        val lp15: LinearLayout.LayoutParams = ViewUtils.linearParams(15, 15)

        lp15.setMargins(0, 0, Theme.dp(3f), 0)
        seenCountLyt.addView(seenCountImg, lp15)


        seenCountTv = TextView(context)
        seenCountTv.typeface = typeface
        seenCountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        seenCountLyt.addView(seenCountTv, ViewUtils.linearWrapWrap())

        seenLine = View(context)


        val seenLineLp = ViewUtils.linearParams(1, 12)
        seenLineLp.setMargins(Theme.dp(3f), 0, Theme.dp(3f), 0)
        seenCountLyt.addView(seenLine, seenLineLp)


        editView = TextView(context)
        editView.typeface = typeface
        editView.visibility = View.GONE
        editView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        editView.text = ctx.getString(R.string.edited)
        editView.setPadding(0, 0, Theme.dp(2f), 0)
        infoLayout.addView(editView, ViewUtils.linearWrapWrap())

        messageTimeView = TextView(context)
        messageTimeView.typeface = typeface


        messageTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)


        infoLayout.addView(messageTimeView, ViewUtils.linearWrapWrap())


        // Tinted with SRC_IN so each status drawable takes a single colour. bind re-tints it for
        // each status.
        messageStatusView = ImageView(context)
        messageStatusView.scaleType = ImageView.ScaleType.CENTER_CROP
        messageStatusView.visibility = View.GONE
        messageStatusView.setColorFilter(Theme.getColor("key_messageStatusIcon"), PorterDuff.Mode.SRC_IN)
        val tickLayoutParams: LinearLayout.LayoutParams = ViewUtils.linearParams(15, 15)
        tickLayoutParams.setMargins(Theme.dp(3f), 0, 0, 0)
        infoLayout.addView(messageStatusView, tickLayoutParams)


    }

    fun setChannelType(channelType: String){
        this.channelType= channelType
    }

    /**
     * Long-press listener shared by the text views. It flags longClicked and reports the press to
     * the delegate. It returns false, so the long click is reported as not consumed.
     */
    private val messageParams = View.OnLongClickListener {
        longClicked = true
        delegate?.onBubbleClick(currentMessage,true, adapterPosition, adapterPosition)
        false
    }

    /**
     * Set by bind. Click listeners read it when they fire, so they always act on the message bound
     * most recently.
     */
    lateinit var currentMessage: MessageObject



    /**
     * Shows the author row for an incoming group message. A null display name falls back to the
     * "user" string, and that fallback text also seeds the name colour. The avatar appears only
     * when haveAvatar is true.
     */
    private fun setAvatar(author: AccountObject,haveAvatar:Boolean) {

        var authorName = author.displayName

        if (authorName == null) {
            authorName = ctx.getString(R.string.user)
        }

        messageAuthorName.visibility = VISIBLE
        messageAuthorName.nameTv.text = authorName
        messageAuthorName.nameTv.setTextColor(generator.getColor(authorName!!))
        messageAuthorName.showCategory(author)
        if (haveAvatar) {
            avatarImageView.visibility = VISIBLE

            avatarImageView.showAvatar(author,true,false)

        }else{
            avatarImageView.visibility = GONE
        }

    }


    /**
     * Rebinds the row to a message. params supplies fromMe, lastIsThis and isLast. owner supplies
     * the account for avatar and name. adapterPosition and activity are stored for listeners,
     * Glide requests and runOnUiThread.
     */
    fun bind(
        message: MessageObject,
        owner: ChannelMemberObject,
        adapterPosition: Int,
        params: MessageParams,
        activity: Activity
    ) {
        // Stored before anything else, because the per-type setters called below use activity for
        // Glide and observers use it for runOnUiThread.
        this.adapterPosition = adapterPosition
        this.activity = activity
        // Avatars are used in every channel type except "DM".
        val haveAvatar = channelType != "DM"
        currentMessage = message
        val media = currentMessage.mediaObject

        val att = media

        val messageType = currentMessage.type

        // type 10 is an SMS message
        val isSms = messageType == PublicMessage.MessageType.SMS


        // Snapshot of the transfer status at bind time. Click listeners created below close over
        // this value, so they do not see later changes until the row is rebound.
        val attachStatus = currentMessage.attachStatus
        val localId = currentMessage.id


        // Clears overlays and the link preview left from the previous message. A TEXT message with
        // a preview turns them back on through createMention.
        playBtn.visibility = View.GONE
        downloadProgress.visibility = View.GONE
        linkLyt.visibility = View.GONE
        linkLine.visibility = View.GONE

        messageAttachThumb.setPadding(0, 0, 0, 0)

        // This params object is reused across binds, so each branch below must remove the opposite
        // side's rule before adding its own.
        val rlpbubbleReactLyt = bubbleReactLyt.layoutParams as LayoutParams

        // Fresh params each bind, so rules from a previous outgoing or incoming binding cannot
        // remain on the avatar, bubble or chip.
        val avatarLayoutParams = LayoutParams(Theme.dp(36f), Theme.dp(36f))


        val reactionLp: LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // A -7dp top margin pulls the reaction chip up so it overlaps the bottom edge of the
        // bubble.
        reactionLp.setMargins(0, -Theme.dp(7f), 0, 0)

        val rlp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        val playparams = playBtn.layoutParams as FrameLayout.LayoutParams
        playparams.setMargins(0, 0, 0, 0)



        val messageMainLayoutlp: FrameLayout.LayoutParams = ViewUtils.frameWrapWrap()
        messageMainLayoutlp.setMargins(0, 0, 0, 0)


        val infoLayoutlp: LinearLayout.LayoutParams = ViewUtils.linearWrapWrap()
        infoLayoutlp.gravity = Gravity.END


        messagePrimaryText.setTypeface(messagePrimaryText.typeface, Typeface.NORMAL)
        imageDescTv.visibility = View.GONE

        val seekDraw = GradientDrawable()

        // Outgoing branch: "out" colour keys, the bubble group on the right with a 48dp left
        // margin, the chip aligned to the bubble start, and no avatar or author name.
        if (params.fromMe) {

            callImg.setColorFilter(Theme.getColor("key_outMsgEnd"))
            callImg.setColorFilter(Theme.getColor("key_outMsgEnd"))


            playBtn.setColorFilter(Theme.getColor("key_outMsgEnd"))
            playBtn.background=ViewUtils.getCircle(Theme.getColor("key_callOutBg"))

            messagePrimaryText.setTextColor(Theme.getColor("key_outMsgText"))
            imageDescTv.setTextColor(Theme.getColor("key_outMsgText"))
            linkTitle.setTextColor(Theme.getColor("key_outMsgText"))
            linkDescription.setTextColor(Theme.getColor("key_outMsgText"))
            replyMessageText.setTextColor(Theme.getColor("key_outMsgText"))
            messageTimeView.setTextColor(Theme.getColor("key_outMsgInfo"))
            messageSecondaryText.setTextColor(Theme.getColor("key_outMsgInfo"))
            seenCountTv.setTextColor(Theme.getColor("key_outMsgInfo"))
            voiceDurationText.setTextColor(Theme.getColor("key_outMsgInfo"))
            seenLine.setBackgroundColor(Theme.getColor("key_outMsgInfo"))
            seenCountImg.setColorFilter(Theme.getColor("key_outMsgInfo"))
            editView.setTextColor(Theme.getColor("key_outMsgInfo"))

            replyLine.setBackgroundColor(Theme.getColor("key_outMsgReply"))
            linkLine.background= ViewUtils.getRect(Theme.getColor("key_outMsgReply"),Theme.dp(5f))

            messageAttachThumb.image.setColorFilter(Theme.getColor("key_outMsgText"))

            seekDraw.setColor(Theme.getColor("key_progressOut"))

            reactionTv.background= ViewUtils.getRect(Theme.getColor("key_ReactionBgOut"), Theme.dp(15f),Theme.getColor("key_ReactionLine"))
            rlpbubbleReactLyt.setMargins(Theme.dp(48f), 0, 0, 0)
            // Without removeRule, a row first bound as incoming would keep ALIGN_PARENT_LEFT
            // together with ALIGN_PARENT_RIGHT.
            rlpbubbleReactLyt.removeRule(ALIGN_PARENT_LEFT)
            rlpbubbleReactLyt.addRule(ALIGN_PARENT_RIGHT, -1)
            bubbleReactLyt.layoutParams = rlpbubbleReactLyt

            messageMainLayoutlp.gravity = Gravity.CENTER_VERTICAL
            avatarLayoutParams.addRule(ALIGN_PARENT_RIGHT, -1)
            avatarLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
            rlp.addRule(ALIGN_PARENT_END)

            reactionLp.addRule(BELOW, R.id.bubble_layout_id)
            reactionLp.addRule(ALIGN_START, R.id.bubble_layout_id)

            avatarImageView.visibility = View.GONE
            messageAuthorName.visibility = View.GONE


        } else {

            callImg.setColorFilter(Color.WHITE)
            playBtn.setColorFilter(Color.WHITE)
            playBtn.background= ViewUtils.getCircle(Theme.getColor("key_callIncBg"))

            messagePrimaryText.setTextColor(Theme.getColor("key_incMsgText"))
            imageDescTv.setTextColor(Theme.getColor("key_incMsgText"))
            linkTitle.setTextColor(Theme.getColor("key_incMsgText"))
            linkDescription.setTextColor(Theme.getColor("key_incMsgText"))
            replyMessageText.setTextColor(Theme.getColor("key_incMsgText"))
            messageTimeView.setTextColor(Theme.getColor("key_incMsgInfo"))
            messageSecondaryText.setTextColor(Theme.getColor("key_incMsgInfo"))
            seenCountTv.setTextColor(Theme.getColor("key_incMsgInfo"))
            voiceDurationText.setTextColor(Theme.getColor("key_incMsgInfo"))
            seenLine.setBackgroundColor(Theme.getColor("key_incMsgInfo"))
            seenCountImg.setColorFilter(Theme.getColor("key_incMsgInfo"))
            editView.setTextColor(Theme.getColor("key_incMsgInfo"))
            replyLine.setBackgroundColor(Theme.getColor("key_incMsgReply"))
            linkLine.background= ViewUtils.getRect(Theme.getColor("key_incMsgReply"),Theme.dp(5f))

            messageAttachThumb.image.setColorFilter(Theme.getColor("key_incMsgText"))
            seekDraw.setColor(Theme.getColor("key_progressInc"))

            reactionTv.background= ViewUtils.getRect(Theme.getColor("key_ReactionBgInc"), Theme.dp(15f),Theme.getColor("key_ReactionLine"))

            rlpbubbleReactLyt.removeRule(ALIGN_PARENT_RIGHT)
            rlpbubbleReactLyt.addRule(ALIGN_PARENT_LEFT, -1)

            // The 40dp left margin leaves room for the 36dp avatar only when avatars are used. The
            // 45dp right margin keeps incoming bubbles off the far edge.
            rlpbubbleReactLyt.setMargins(if (haveAvatar) Theme.dp(40f) else 0, 0, Theme.dp(45f), 0)
            bubbleReactLyt.layoutParams = rlpbubbleReactLyt

            messageMainLayoutlp.gravity = Gravity.CENTER_VERTICAL
            avatarLayoutParams.addRule(ALIGN_PARENT_LEFT, -1)
            avatarLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
            rlp.addRule(ALIGN_PARENT_START)
            reactionLp.addRule(BELOW, R.id.bubble_layout_id)
            reactionLp.addRule(ALIGN_END, R.id.bubble_layout_id)

            // When params.lastIsThis is true, the name and avatar are hidden and the name text
            // cleared. The previous row already shows the same author.
            if (params.lastIsThis) {
                avatarImageView.visibility = View.GONE
                messageAuthorName.visibility = View.GONE
                messageAuthorName.nameTv.text = ""
            } else {
                if ("DM" == channelType) {
                    messageAuthorName.visibility = View.GONE
                    messageAuthorName.nameTv.text = ""
                } else {

                    setAvatar(
                        owner.account,haveAvatar = haveAvatar
                    )

                }
            }

        }


        seekDraw.cornerRadius = 8f


        // A var because the image, video and GIF branches below force it to true. setBubble
        // returns true only for a short emoji-only text.
        var showBackground = setBubble(messageType, params)

        val marginPadding = Theme.dp(5f)

        avatarImageView.layoutParams = avatarLayoutParams
        messageMainLayout.layoutParams = messageMainLayoutlp
        // state 1 marks an edited message
        editView.visibility = if (currentMessage.state == 1) View.VISIBLE else View.GONE

        // SMS messages get an "SMS " prefix before the formatted time, for example "SMS 14:05".
        messageTimeView.text = (if (isSms) "SMS " else "")+Dates.getChatDetailsTime(
            currentMessage.createdAt
        )

        messageAttachThumb.background = null
        messageAttachThumb.setPadding(0,0,0,0)
        // Restores the default padding. The showBackground branches below may zero it so media
        // reaches the bubble edges.
        bubbleLayout.setPadding(bubblePad, bubblePad, bubblePad, bubblePad)

        val maxImgSize = resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size).toDouble()

        // Stays null for types without a media box. Then messageImageView keeps its current params
        // instead of a computed size.
        var size: ChatUiUtils.Size? = null
        when (messageType) {
            PublicMessage.MessageType.IMAGE -> if (att != null) { // image
                val image = att.image
                if (image != null) {
                    setImageData(image, params.fromMe, attachStatus, messageMainLayoutlp)
                    showBackground = true
                    // A missing width or height falls back to maxImgSize. A media item with no
                    // dimensions is therefore passed in as a square of the maximum size.
                    size = ChatUiUtils.getMediaViewSize(maxImgSize,
                        ChatUiUtils.Size(
                            image.w ?: maxImgSize, image.h ?: maxImgSize
                        )
                    )
                }
            }
            PublicMessage.MessageType.VIDEO -> if (att != null) { // video
                val video = att.video
                if (video != null) {
                    setVideoData(video, params.fromMe, attachStatus, messageMainLayoutlp)
                    showBackground = true
                    size = ChatUiUtils.getMediaViewSize(maxImgSize,
                        ChatUiUtils.Size(
                            video.w ?: maxImgSize, video.h ?: maxImgSize
                        )
                    )
                }
            }
            PublicMessage.MessageType.GIF -> if (att != null) { // gif
                val gif = att.gif
                if (gif != null) {
                    setGifData(messageMainLayoutlp)
                    showBackground = true
                    size = ChatUiUtils.getMediaViewSize(maxImgSize, ChatUiUtils.Size(gif.w ?: maxImgSize, gif.h ?: maxImgSize))
                }
            }
            PublicMessage.MessageType.AUDIO -> if (att != null) { // audio
                val audio = att.audio
                if (audio != null) {
                    setAudioData(audio, attachStatus, params.fromMe)
                }
            }
            PublicMessage.MessageType.FILE -> if (att != null) { // file
                val file = att.file
                if (file != null) {
                    setFileData(file, attachStatus, params.fromMe)
                }
            }
            PublicMessage.MessageType.VOICE -> if (att != null) { // voice
                val voice = att.voice
                if (voice != null) {
                    setVoiceData(voice, currentMessage.attachStatus)
                }
            }
            PublicMessage.MessageType.LOCATION -> if (att != null) { // location
                val location = att.location
                if (location != null) {
                    setLocationData(location, messageMainLayoutlp, params.fromMe)
                    // Location rows pad the info strip 2dp on three sides and 5dp at the end. The
                    // strip sits under the map, and the map box is a fixed maxImgSize square.
                    infoLayout.setPadding(Theme.dp(2f), Theme.dp(2f), marginPadding, Theme.dp(2f))
                    size = ChatUiUtils.Size(maxImgSize, maxImgSize)
                }
            }
            PublicMessage.MessageType.CONTACT -> if (att != null) { // contact
                val contact = att.contact
                if (contact != null) {
                    setContactData(contact, params.fromMe)
                }
            }
            PublicMessage.MessageType.CALL -> if (att != null) { // call
                val call = att.call
                if (call != null) {
                    setCallData(call, params.fromMe)
                }
            }
            // SMS has its own setter. Every other type, including TEXT and unknown codes, goes to
            // setTextData.
            PublicMessage.MessageType.SMS -> setSMSData(params.fromMe)
            else -> setTextData(messageType, params.fromMe)
        }


        // Replaced on every bind. For image, video and file it toggles transfers, and for other
        // types it opens the attachment or reports a plain tap.
        bubbleLayout.setOnClickListener {
            when (messageType) {
               PublicMessage.MessageType.IMAGE, PublicMessage.MessageType.VIDEO -> {
                    val file = File(message.localUrl ?: "")
                    if (params.fromMe) {
                        // Statuses at or past NEW in the enum order count as sent, so a tap either
                        // opens the local file or toggles the download.
                        if (currentMessage.status.ordinal >= PublicMessage.MessageStatus.NEW.ordinal) {
                            if (file.exists()) {
                                delegate?.onAttachmentClick(currentMessage, adapterPosition)
                            } else {

                                val serverUrl = currentMessage.serverUrl
                                if (serverUrl != null) {
                                    // A second tap while the download runs cancels it and swaps
                                    // the overlay back to the DOWNLOAD icon.
                                    if (getFile(NCPCore.getInstance()).isDownloading(serverUrl)) {

                                        getFile(NCPCore.getInstance()).cancelTask(serverUrl)

                                        messageImageView.progress.setBackground(
                                            messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                                        )
                                    } else {
                                        // Starts only when online. The overlay shows CANCEL with
                                        // the ring at 0.01 and a fresh observer follows serverUrl
                                        // with sendAction false.
                                        if (ViewUtils.isInternetConnected(activity)) {


                                            getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, true)


                                            messageImageView.progress.setBackground(
                                                messageImageView.getState(ChatImageView.DrawableProgress.CANCEL),
                                                true,
                                                true
                                            )
                                            messageImageView.progress.setProgress(0.01f, true)
                                            getFile(NCPCore.getInstance()).addObserver(serverUrl, getPhotoVideoListener(false))
                                        }
                                    }

                                }
                            }
                        } else if (currentMessage.status == PublicMessage.MessageStatus.UNSENT) {
                            val localUrl = message.localUrl
                            if (localUrl != null) {
                                if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

                                    getFile(NCPCore.getInstance()).cancelTask(
                                        localUrl
                                    )


                                    getChatKit(NCPCore.getInstance()).message.deleteLocalMessage(localId)
                                } else if (attachStatus == MessageObject.AttachStatus.FAILED) {

                                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, true)

                                    messageImageView.progress.setBackground(
                                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL),
                                        true,
                                        true
                                    )
                                    messageImageView.progress.setProgress(0.01f, true)

                                    getFile(NCPCore.getInstance()).addObserver(localUrl, getPhotoVideoListener(true))
                                }
                            }
                        }
                    } else {
                        if (file.exists()) {
                            delegate?.onAttachmentClick(currentMessage, adapterPosition)
                        } else {

                            val serverUrl = currentMessage.serverUrl
                            if (serverUrl != null) {
                                if (getFile(NCPCore.getInstance()).isDownloading(serverUrl)) {

                                    getFile(NCPCore.getInstance()).cancelTask(serverUrl)

                                    messageImageView.progress.setBackground(
                                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                                    )
                                } else {

                                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, true)
                                    getFile(NCPCore.getInstance()).addObserver(serverUrl, getPhotoVideoListener(false))
                                    messageImageView.progress.setBackground(
                                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                                    )
                                    messageImageView.progress.setProgress(0.01f, true)
                                }
                            }
                        }
                    }
                }

               // Same flow as image and video, but the overlay is downloadProgress. The drawables
               // still come from messageImageView.getState.
               PublicMessage.MessageType.FILE -> {
                    val file = File(message.localUrl ?: "")
                    if (params.fromMe) {
                        if (currentMessage.status.ordinal >= PublicMessage.MessageStatus.NEW.ordinal) {
                            if (file.exists()) {
                                delegate?.onAttachmentClick(currentMessage, adapterPosition)
                            } else {

                                val serverUrl = currentMessage.serverUrl
                                if (serverUrl != null) {
                                    if (getFile(NCPCore.getInstance()).isDownloading(serverUrl)) {

                                        getFile(NCPCore.getInstance()).cancelTask(serverUrl)

                                        downloadProgress.progress.setBackground(
                                            messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                                        )
                                    } else {
                                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, true)


                                        downloadProgress.progress.setBackground(
                                            messageImageView.getState(ChatImageView.DrawableProgress.CANCEL),
                                            false,
                                            true
                                        )
                                        getFile(NCPCore.getInstance()).addObserver(serverUrl, getFileListener(false))
                                    }

                                }
                            }
                        } else if (currentMessage.status == PublicMessage.MessageStatus.UNSENT) {
                            val localUrl = message.localUrl
                            if (localUrl != null) {
                                if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

                                    getFile(NCPCore.getInstance()).cancelTask(
                                        localUrl
                                    )


                                    getChatKit(NCPCore.getInstance()).message.deleteLocalMessage(localId)
                                } else if (attachStatus == MessageObject.AttachStatus.FAILED) {

                                    downloadProgress.progress.setBackground(
                                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL),
                                        false,
                                        true
                                    )
                                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, true)

                                    getFile(NCPCore.getInstance()).addObserver(localUrl, getFileListener(true))
                                }
                            }
                        }
                    } else {
                        if (file.exists()) {
                            delegate?.onAttachmentClick(currentMessage, adapterPosition)
                        } else {

                            val serverUrl = currentMessage.serverUrl
                            if (serverUrl != null) {
                                if (getFile(NCPCore.getInstance()).isDownloading(serverUrl)) {

                                    getFile(NCPCore.getInstance()).cancelTask(serverUrl)

                                    downloadProgress.progress.setBackground(
                                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                                    )
                                } else {
                                    if (currentMessage.localUrl != null) {

                                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, true)


                                        downloadProgress.progress.setBackground(
                                            messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, true
                                        )
                                        getFile(NCPCore.getInstance()).addObserver(
                                            message.localUrl!!, getFileListener(false)
                                        )

                                    }
                                }

                            }
                        }
                    }
                }
               // Contact and location taps always open the attachment, with no transfer logic.
               PublicMessage.MessageType.CONTACT, PublicMessage.MessageType.LOCATION -> delegate?.onAttachmentClick(currentMessage, adapterPosition)
                else -> delegate?.onBubbleClick(message, false, adapterPosition, -1)
            }
        }

        // The bubble's long press is consumed by returning true, so it does not also trigger the
        // bubble click.
        bubbleLayout.setOnLongClickListener {
            delegate?.onBubbleClick(message,true, adapterPosition, adapterPosition)
            true
        }



        // A tap on the row outside the bubble reports the same way as a long press, with the long
        // flag true and the position passed twice.
        setOnClickListener {

            delegate?.onBubbleClick(message,true, adapterPosition, adapterPosition)

        }
        // The text views get their own long-press listener. Their LinkMovementMethod handles taps
        // on spans and would otherwise take the gesture from the bubble.
        messagePrimaryText.setOnLongClickListener(messageParams)
        imageDescTv.setOnLongClickListener(messageParams)
        messageSecondaryText.setOnLongClickListener(messageParams)


        val status = currentMessage.status

        // Outgoing tick by status. Below NEW is waiting, ERROR is a red error, and Saved or
        // Broadcast always show seen. Otherwise NEW is delivered, DELIVERED is seen in the info
        // colour, and later statuses are seen in the seen colour.
        if (params.fromMe) {
            messageStatusView.visibility = View.VISIBLE

            if (status.ordinal < PublicMessage.MessageStatus.NEW.ordinal) {
                messageStatusView.setImageResource(R.drawable.ic_status_waiting)
                messageStatusView.setColorFilter(Theme.getColor("key_outMsgInfo"))
            } else if (status == PublicMessage.MessageStatus.ERROR) {
                messageStatusView.setImageResource(R.drawable.ic_error)
                messageStatusView.setColorFilter(Color.RED)
            } else {
                if (channelType == "Saved" || channelType == "Broadcast") {
                    messageStatusView.setImageResource(R.drawable.ic_status_seen)
                    messageStatusView.setColorFilter(Theme.getColor("key_msgSeenStatus"))

                } else {
                    when (status) {
                        PublicMessage.MessageStatus.NEW -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_delivered)
                            messageStatusView.setColorFilter(Theme.getColor("key_outMsgInfo"))
                        }
                        PublicMessage.MessageStatus.DELIVERED -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_seen)
                            messageStatusView.setColorFilter(Theme.getColor("key_outMsgInfo"))
                        }
                        else -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_seen)
                            messageStatusView.setColorFilter(Theme.getColor("key_msgSeenStatus"))
                        }
                    }
                }
            }
        } else {
            messageStatusView.visibility = View.GONE
            // Incoming messages not yet at SEEN ask the delegate to send a seen acknowledgement on
            // every bind that finds them below SEEN.
            if (status.ordinal < PublicMessage.MessageStatus.SEEN.ordinal) {

                delegate?.needSendSeenAck(currentMessage)

            }
        }


        var lp: LinearLayout.LayoutParams? = null

        // With a computed size the image box gets exactly that width and height. Otherwise its
        // existing params are reused and only their margins are cleared.
        if (size != null) {
            lp = ViewUtils.linearParams(size.width.toInt(), size.height.toInt(), 0f)?: messageImageView.layoutParams as LinearLayout.LayoutParams
        } else {
            lp = messageImageView.layoutParams as LinearLayout.LayoutParams
        }
        lp.setMargins(0, 0, 0, 0)


        messageTextLayout.setPadding(0, 0, 0, 0)


        // Media-style bubbles: padding is removed so the media fills the bubble, and the author
        // name keeps its own 7dp start padding.
        if (showBackground) {

            // Without a caption, the info strip is pulled up 20dp over the bottom of the media on
            // the msg_status_bg background. All its text and icons are then white.
            if (TextUtils.isEmpty(currentMessage.body)) {
                infoLayoutlp.setMargins(0, -Theme.dp(20f), Theme.dp(5f), 0)
                infoLayout.setBackgroundResource(R.drawable.msg_status_bg)
                messageTimeView.setTextColor(Color.WHITE)
                seenCountTv.setTextColor(Color.WHITE)
                seenLine.setBackgroundColor(Color.WHITE)
                seenCountImg.setColorFilter(Color.WHITE)
                editView.setTextColor(Color.WHITE)

                infoLayout.setPadding(Theme.dp(2f), 0, Theme.dp(2f), 0)

            } else {
                infoLayout.setBackgroundColor(Color.TRANSPARENT)
                // With a caption, the strip stays below it with a transparent background. Its end
                // padding is 5dp for outgoing and 8dp for incoming.
                val endPad: Int = if (params.fromMe) marginPadding else Theme.dp(8f)
                infoLayout.setPadding(Theme.dp(2f), 0, endPad, Theme.dp(2f))
            }

            messageAuthorName.setPadding(bubblePad, 0, 0, Theme.dp(1f))

            // Top padding is kept only when no author name is shown but a reply strip is. That
            // keeps the reply off the bubble's top edge.
            bubbleLayout.setPadding(0, if (messageAuthorName.visibility == View.GONE && currentMessage.replyMessage != null) bubblePad else 0, 0, 0)

            messagePrimaryText.setPadding(0, 0, 0, Theme.dp(5f))
        } else {


            messageAuthorName.setPadding(0, 0, 0, Theme.dp(1f))
            if (messageAuthorName.visibility == View.VISIBLE) {
                lp.setMargins(0, 0, 0, 0)
            }


            infoLayout.setBackgroundColor(Color.TRANSPARENT)
            messagePrimaryText.setPadding(0, 0, 0, 0)
            infoLayoutlp.setMargins(0, -Theme.dp(2f), 0, 0)


            // Location uses a plain bubble but still drops the side padding for the map. It keeps
            // 5dp at the bottom for the info strip.
            if (messageType == PublicMessage.MessageType.LOCATION) {

                messageAuthorName.setPadding(bubblePad, 0, 0, Theme.dp(1f))
                bubbleLayout.setPadding(0, if (messageAuthorName.visibility == View.GONE && currentMessage.replyMessage != null) bubblePad else 0, 0, Theme.dp(5f))
                infoLayout.setPadding(0, 0, Theme.dp(5f), 0)
            } else {
                messageAuthorName.setPadding(0, 0, 0, Theme.dp(1f))
                infoLayout.setPadding(0, 0, 0, 0)


            }
        }

        // With a reply or an author name above, the overlays move to the bottom with a 5dp margin
        // instead of centring over the taller bubble.
        if (message.replyMessage != null || messageAuthorName.visibility != View.GONE) {

            playparams.gravity = Gravity.BOTTOM
            playparams.bottomMargin = marginPadding
        } else {

            playparams.gravity = Gravity.CENTER_VERTICAL
        }

        // playBtn and downloadProgress share one params object, so they always sit in the same
        // spot.
        playBtn.layoutParams = playparams
        downloadProgress.layoutParams = playparams


        messageImageView.layoutParams = lp
        infoLayout.layoutParams = infoLayoutlp

        bubbleLayout.layoutParams = rlp

        reactionTv.layoutParams = reactionLp

        // Runs last because the reply strip's width and the reaction texts depend on
        // currentMessage and the layout set above.
        setReplyMessageData(params.fromMe)
        setReactions()

    }


    internal lateinit var activity: Activity
    private var adapterPosition: Int = 0
    /**
     * Set to true by messageParams when a text view is long-pressed. This class never clears it.
     */
    internal var longClicked = false

    /**
     * Chooses the bubble background and returns whether the message is shown without one. Only a
     * TEXT body shorter than 15 characters that EmojiManager recognises as an emoji, with
     * reactions null, gets a 70dp emoji on a transparent background.
     */
    fun setBubble(messageType: Int, params: MessageParams): Boolean {


        // type 1 is a plain text message; short emoji-only texts are shown without a bubble
        if (messageType == PublicMessage.MessageType.TEXT) {
            val msg = currentMessage.body

            messagePrimaryText.setEmojiSizeRes(R.dimen.chat_item_view_emoji_size, false)

            // The length counts UTF-16 units. An emoji of two surrogate pairs counts 4, so only a
            // handful of emojis fit under 15.
            if (msg != null && msg.length < 15) {

                val emoji = EmojiManager.getInstance().findEmoji(msg)

                if (currentMessage.reactions == null || currentMessage.reactions?.size == 0) {

                    // Reactions must be null here. An empty list passes the outer check but not
                    // this one, so such a message keeps a normal bubble.
                    if (emoji != null && currentMessage.reactions == null) {

                        messagePrimaryText.setEmojiSize(Theme.dp(70f))
                        bubbleLayout.setBackgroundColor(Color.TRANSPARENT)
                        return true
                    }
                }
            }
        }

        val isSms = messageType == PublicMessage.MessageType.SMS

        // Shape from the two flags. lastIsThis with isLast gives END, lastIsThis alone gives
        // MIDDLE, isLast alone gives NOT_ANGLE, and neither gives START.
        val bubble =   if (params.lastIsThis) (if (params.isLast) Bubble.END else Bubble.MIDDLE) else (if (params.isLast) Bubble.NOT_ANGLE else Bubble.START)

        bubbleLayout.background = ChatUiUtils.getMsgBubble(params.fromMe, bubble, isSms)


        if (messageType != PublicMessage.MessageType.TEXT && messageType != PublicMessage.MessageType.SMS) {


            // Media corners follow the same bubble shape with a 16dp radius, so images line up
            // with the bubble outline.
            messageImageView.setBubbleType(params.fromMe, Theme.dp(16f), bubble)
        }

        return false
    }

    /**
     * Shows the quoted message strip when the message replies to another. The replied message and
     * its author are loaded on the IO dispatcher, then applied on the main thread.
     */
    private fun setReplyMessageData(fromMe: Boolean) {
        val replyMessage = currentMessage.replyMessage
        replyMessageLyt.visibility = View.GONE
        if (replyMessage != null) {
            replyMessageLyt.visibility = View.VISIBLE

            // load the replied message and its author off the main thread
            val boundMessage = currentMessage
            // The lookups run off the main thread. A missing channelId or author passes "" to the
            // lookups.
            CoroutineScope(Dispatchers.IO).launch {

                val repliedMessage = getChatKit(NCPCore.getInstance()).message.getLocalMessage(boundMessage.channelId ?:"",
                    replyMessage.id.toLong()
                )

               val owner = getAccount(NCPCore.getInstance()).getAccountByIdSync(replyMessage.author ?:"")

                withContext(Dispatchers.Main) {
                    // If the row was rebound to another message while the lookup ran, the stale
                    // result is dropped. Otherwise it would overwrite the new message's reply
                    // strip.
                    if (currentMessage !== boundMessage) return@withContext
                    applyReplyMessageData(repliedMessage, replyMessage, owner)
                }
            }

            replyMessageName.setTextColor(
                Theme.getColor(if (fromMe) "key_outMsgReply" else "key_incMsgReply")
            )

            // image, video and location messages
            if (currentMessage.type == PublicMessage.MessageType.IMAGE || currentMessage.type == PublicMessage.MessageType.VIDEO || currentMessage.type == PublicMessage.MessageType.LOCATION) {
                // For media messages the strip is fixed to the image width, so a long quoted text
                // does not widen the bubble past the media.
                val rpLp: LinearLayout.LayoutParams = ViewUtils.linearParams(
                    resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size),
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0f
                )

                replyMessageLyt.layoutParams = rpLp


            }
            replyMessageLyt.visibility = View.VISIBLE
            replyMessageLyt.setOnClickListener {

                // Passes the replied message id as a Long so the delegate can jump to it.
                delegate?.onReplyClick(replyMessage.id.toLong())
            }


        }
    }

    /**
     * Builds the reaction chip text from at most the first three reaction glyphs. The summed count
     * is added only when it is above 1. For example, counts 2, 1, 1, 3 give the first three glyphs
     * followed by " 7", while a single count of 1 gives the glyph alone.
     */
    private fun setReactions() {

        if((currentMessage.reactions?.size ?: 0) > 0){
            var count: Int
            var total = 0
            val sb=StringBuilder()

            currentMessage.reactions?.forEachIndexed{index,it ->
                count = it.count
                total+=count
                if (index < 3) {
                    sb.append(it.reaction)
                }

            }
            if (total > 1) {
                sb.append(" ").append(total)
            }

            reactionTv.text=sb.toString()
            hidedReactTv.text=sb.toString()

            reactionTv.visibility = VISIBLE
            hidedReactTv.visibility = INVISIBLE

        }else{
            // With no reactions both views are emptied and set GONE, so the hidden copy stops
            // reserving width in the bubble.
            reactionTv.text=""
            hidedReactTv.text=""

            reactionTv.visibility = GONE
            hidedReactTv.visibility = GONE

        }


    }


    /**
     * Plain text layout: every media view is hidden and the body is rendered with its entities. A
     * type other than TEXT then has its text replaced by the update_app string.
     */
    private fun setTextData(type: Int, fromMe: Boolean) {

        messageImageView.visibility = View.GONE
        messageAttachThumb.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE

        voiceDurationText.visibility = View.GONE
        callImg.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        playBtn.visibility = View.GONE
        downloadProgress.visibility = View.GONE
        messageTextLayout.visibility = View.VISIBLE

        messagePrimaryText.visibility = View.VISIBLE
        messagePrimaryText.ellipsize = null
        messagePrimaryText.isClickable = false
        messagePrimaryText.maxLines = Integer.MAX_VALUE
        messagePrimaryText.typeface = Theme.font_2
        showMessageText(messagePrimaryText, currentMessage.body, fromMe, currentMessage.entities)
        // unknown message types ask the user to update the app
        if(type != PublicMessage.MessageType.TEXT){
            showMessageText(messagePrimaryText, ctx.getString(R.string.update_app), fromMe, null)
        }

    }


    /**
     * Same text layout as setTextData, without the unknown-type replacement. The SMS marker comes
     * from the time prefix and the SMS bubble.
     */
    private fun setSMSData(fromMe: Boolean) {

        messageImageView.visibility = View.GONE
        messageAttachThumb.visibility = View.GONE

        messageSecondaryText.visibility = View.GONE

        voiceDurationText.visibility = View.GONE
        messageTextLayout.visibility = View.VISIBLE

        playBtn.visibility = View.GONE
        messagePrimaryText.visibility = View.VISIBLE
        messagePrimaryText.ellipsize = null
        messagePrimaryText.isClickable = false
        messagePrimaryText.maxLines = Integer.MAX_VALUE

        voiceSeekBar.visibility = View.GONE

        downloadProgress.visibility = View.GONE

        showMessageText(messagePrimaryText, currentMessage.body, fromMe, currentMessage.entities)

    }



    /**
     * Applies one entity to the spannable in place and returns it. entity.type indexes
     * EntityType.values(), and an index out of range returns the text unchanged. A missing start
     * or end counts as 0.
     */
    private fun createMention(s: SpannableString, entity: PublicMessage.Entity, fromMe: Boolean): SpannableString {
        val entityTypes = PublicMessage.Entity.EntityType.values()
        if (entity.type !in entityTypes.indices) {
            return s
        }
        val type = entityTypes[entity.type]

        val start = entity.start ?: 0
        val end = entity.end ?: 0

        // Spans are applied only when 0 ≤ start ≤ end ≤ length. For example, on a 10-character
        // text, start 3 and end 12 are skipped with no error.
        if (start in 0..end && end <= s.length) {
            when (type) {
                PublicMessage.Entity.EntityType.BOLD -> {
                    s.setSpan(StyleSpan(Typeface.BOLD), start, end, 0)
                }
                PublicMessage.Entity.EntityType.ITALIC -> {
                    s.setSpan(StyleSpan(Typeface.ITALIC), start, end, 0)
                }
                PublicMessage.Entity.EntityType.UNDERLINE -> {
                    s.setSpan(UnderlineSpan(), start, end, 0)
                }
                PublicMessage.Entity.EntityType.STRIKE_THROUGH -> {

                    s.setSpan(StrikethroughSpan(), start, end, 0)
                }
                PublicMessage.Entity.EntityType.CODE -> {
                    s.setSpan(CustomFontSpan(ChatUiUtils.getCodeFont()), start, end, 0)
                }

                // Link-like entities get a clickable MessageMentionSpan holding the entity and
                // this view, plus a side-specific mention colour and an underline.
                PublicMessage.Entity.EntityType.PHONE_NUMBER,PublicMessage.Entity.EntityType.HASH_TAG,PublicMessage.Entity.EntityType.ROLE , PublicMessage.Entity.EntityType.USER, PublicMessage.Entity.EntityType.EMAIL, PublicMessage.Entity.EntityType.URL, PublicMessage.Entity.EntityType.URL_PREVIEW -> {
                    s.setSpan(MessageMentionSpan(entity,this),start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.setSpan(ForegroundColorSpan(Theme.getColor(if (fromMe) "key_mentionOut" else "key_mentionInc")),start, end,Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    s.setSpan(UnderlineSpan(),start, end,0)
                }
                else -> {}
            }
        }

        // Runs even when the range check above failed. A TEXT message with a URL_PREVIEW entity
        // always shows or requests its preview.
        if (PublicMessage.Entity.EntityType.URL_PREVIEW == type&&currentMessage.type==PublicMessage.MessageType.TEXT) {
            showLinkPreview()
        }
        return s
    }

    /**
     * Fills the link preview from currentMessage.linkPreview. Title and description are hidden
     * when empty. If the preview is missing, an update is requested from the chat kit and the
     * block stays hidden.
     */
    private fun showLinkPreview(){

        val msgLink = currentMessage.linkPreview

        if (msgLink != null) {

            var image = msgLink.imageUrl

            var title =  msgLink.title
            var subtitle =  msgLink.desc

            if (TextUtils.isEmpty(title))
                linkTitle.visibility = GONE
            else {
                linkTitle.text = title
                linkTitle.visibility = VISIBLE
            }
            if (TextUtils.isEmpty(subtitle))
                linkDescription.visibility = GONE
            else {
                linkDescription.text = subtitle
                linkDescription.visibility = VISIBLE
            }



            // Falls back to thumbUrl when imageUrl is empty. With neither one the image view is
            // hidden.
            if (TextUtils.isEmpty(image))
                image = msgLink.thumbUrl


            if (!TextUtils.isEmpty(image)) {
                Glide.with(context)
                    .asDrawable()
                    .load(image)
                    .placeholder(R.drawable.placeholder)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(linkImage.imageView)

                linkImage.visibility = VISIBLE

            } else
                linkImage.visibility = GONE

            linkLine.visibility = VISIBLE
            linkLyt.visibility = VISIBLE

        } else {

            linkLyt.visibility = GONE
            linkLine.visibility = GONE
            getChatKit(NCPCore.getInstance()).message.updateLinkPreview(currentMessage)


        }

    }

    /**
     * Renders text with entity spans. A null text becomes "". Setting LinkMovementMethod lets the
     * clickable spans react to taps.
     */
    private fun showMessageText(tv: TextView, textMsg: String?, fromMe: Boolean, mentions: Array<PublicMessage.Entity>?) {

        val msg = textMsg ?: ""

        val spanText = SpannableString(msg)


        mentions?.forEach{entity ->

            createMention(spanText, entity, fromMe)

        }
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.setText(spanText)

    }


    /**
     * Shows an image message. The full file loads from localUrl and a blurred thumbnail from
     * localThumbUrl. Transfers start depending on ownership, attach status and auto-download
     * preferences, and the overlay is set from attachStatus.
     */
    private fun setImageData(
        image: PublicMessage.MessageMedia.MediaImage,
        fromMe: Boolean,
        attachStatus: MessageObject.AttachStatus,
        mainLayoutParams: FrameLayout.LayoutParams
    ) {

        fileSize = image.size?.toLong() ?: 0

        messageAttachThumb.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageTextLayout.visibility = View.GONE
        messagePrimaryText.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        playBtn.visibility = View.GONE
        callImg.visibility = View.GONE
        downloadProgress.visibility = View.GONE

        // The main layout is 10dp narrower than the image dimen. Its height wraps the image.
        mainLayoutParams.width = resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size) - Theme.dp(10f)
        mainLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        messageMainLayout.layoutParams = mainLayoutParams


        messageImageView.visibility = View.VISIBLE
        messageImageView.isClickable = false

        var org: File? = null
        var thumb: File? = null

        // The sender's own image with no fileId: when nothing has run yet, the transfer starts on
        // the local path and is observed with sendAction true.
        if (fromMe && TextUtils.isEmpty(image.fileId)) {

            if (attachStatus == MessageObject.AttachStatus.NONE) {

                if (currentMessage.localUrl != null) {
                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getPhotoVideoListener(true))
                }
            }
        } else {
            // An existing local path is loaded directly. Otherwise, with status NONE, a download
            // starts only if the Wi-Fi or mobile preference allows it. A missing account counts as
            // not allowed.
            if (currentMessage.localUrl != null) {
                org = File(currentMessage.localUrl!!)
            } else if (attachStatus == MessageObject.AttachStatus.NONE) {
                var aDown = false

                aDown = if (ViewUtils.isWiFiData()) {
                    val currentAccount = NCPCore.getInstance().currentAccount
                    currentAccount?.getBoolPref(FieldKey.autoDownPhotoWiFi, false) ?: false
                } else {
                    val currentAccount = NCPCore.getInstance().currentAccount
                    currentAccount?.getBoolPref(FieldKey.autoDownPhotoMobile, false) ?: false
                }

                if (aDown) {

                    if (currentMessage.serverUrl != null) {
                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                        getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getPhotoVideoListener(false))
                    }
                }
            }
        }



        // A missing local thumbnail with a server thumbnail asks the chat kit for it, with the
        // first flag true. Until it arrives, thumb stays null.
        if (currentMessage.localThumbUrl != null) {
            thumb = File(currentMessage.localThumbUrl!!)
        } else if (currentMessage.serverThumbUrl != null) {

            getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, true, false)

        }

        // The blurred thumbnail shows while the full bitmap loads. The full bitmap then
        // cross-fades in over 200 ms.
        val thumbnailRequest = GlideApp.with(activity).asBitmap().load(thumb).centerCrop().transform(
            GlideBlurTransformation(
                1,
                1
            )
        )
        GlideApp.with(activity).asBitmap()
            .load(org)
            .thumbnail(thumbnailRequest)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .transition(BitmapTransitionOptions.withCrossFade(200)).centerCrop()
            .into(messageImageView.imageView)



        // A non-empty body shows as a caption under the image, with entities.
        if (TextUtils.isEmpty(currentMessage.body)) {
            imageDescTv.visibility = View.GONE
        } else {

            imageDescTv.visibility = View.VISIBLE

            showMessageText(imageDescTv, currentMessage.body, fromMe, currentMessage.entities)

        }

        // Overlay for own images. PROCESSING shows CANCEL at 0.01 and observes localUrl while
        // there is no fileId, otherwise serverUrl. SUCCESS clears it, or shows DOWNLOAD without a
        // local file. Any other status shows UPLOAD without a serverUrl, else DOWNLOAD.
        if (fromMe) {
            if (attachStatus == MessageObject.AttachStatus.PROCESSING) {
                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                )
                messageImageView.progress.setProgress(0.01f, false)

                if (TextUtils.isEmpty(image.fileId) && currentMessage.localUrl != null) {
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getPhotoVideoListener(true))
                } else if (currentMessage.serverUrl != null) {
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getPhotoVideoListener(false))
                }

            } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
                messageImageView.progress.setBackground(null, false, true)
                if (currentMessage.localUrl == null) {
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                    )
                }
            } else {

                if (currentMessage.serverUrl == null) {
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.UPLOAD), false, true
                    )

                } else {
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                    )
                }


            }
        } else {
            // Incoming images. PROCESSING with a serverUrl observes the download and shows CANCEL.
            // SUCCESS clears the overlay unless the local file is missing. Everything else shows
            // DOWNLOAD at 0.
            if (attachStatus == MessageObject.AttachStatus.PROCESSING && currentMessage.serverUrl != null) {

                getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getPhotoVideoListener(false))

                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                )
                messageImageView.progress.setProgress(0.01f, false)
            } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
                messageImageView.progress.setBackground(null, false, true)

                if (currentMessage.localUrl == null) {
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                    )
                }

            } else {


                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                )
                messageImageView.progress.setProgress(0f, false)
            }
        }


    }

    /**
     * A GIF shows its downloaded file as a photo does; the download follows the GIF preferences.
     */
    private fun setGifData(mainLayoutParams: FrameLayout.LayoutParams) {
        messageAttachThumb.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageTextLayout.visibility = View.GONE
        messagePrimaryText.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        callImg.visibility = View.GONE
        mainLayoutParams.width = resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size) - Theme.dp(10f)
        messageMainLayout.layoutParams = mainLayoutParams
        messageImageView.visibility = View.VISIBLE
        messageImageView.isClickable = false
        messageImageView.progress.setBackground(null, false, true)
        val org = currentMessage.localUrl?.let { File(it) }
        // With no local file a download is requested. Glide is still given the null model, so
        // nothing shows until a later bind finds the file.
        if (org == null) getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
        GlideApp.with(activity).asBitmap().load(org).centerCrop().into(messageImageView.imageView)
    }

    /**
     * Video version of setImageData. It follows the video auto-download preferences, and its
     * SUCCESS overlay is PLAY rather than empty.
     */
    private fun setVideoData(
        video: PublicMessage.MessageMedia.MediaVideo, fromMe: Boolean, attachStatus: MessageObject.AttachStatus, mainLayoutParams: FrameLayout.LayoutParams
    ) {

        fileSize = video.size?.toLong() ?: 0

        messageAttachThumb.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageTextLayout.visibility = View.GONE

        callImg.visibility = View.GONE
        playBtn.visibility = View.GONE

        voiceSeekBar.visibility = View.GONE

        downloadProgress.visibility = View.GONE

        messageImageView.visibility = View.VISIBLE
        messageImageView.isClickable = false


        messageMainLayout.layoutParams = mainLayoutParams
        mainLayoutParams.width = resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size) - Theme.dp(10f)


        var thumb: File? = null

        // The sender's own video with no fileId and status NONE starts the transfer on localUrl
        // and observes it with sendAction true.
        if (fromMe && TextUtils.isEmpty(video.fileId)) {

            if (attachStatus == MessageObject.AttachStatus.NONE) {
                getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getPhotoVideoListener(true))
            }
        } else if (currentMessage.localUrl == null && attachStatus == MessageObject.AttachStatus.NONE) {
            var aDown = false

            aDown = if (ViewUtils.isWiFiData()) {
                val currentAccount = NCPCore.getInstance().currentAccount
                currentAccount?.getBoolPref(FieldKey.autoDownVideoWiFi, false) ?: false
            } else {
                val currentAccount = NCPCore.getInstance().currentAccount
                currentAccount?.getBoolPref(FieldKey.autoDownVideoMobile, false) ?: false
            }

            if (aDown) {
                getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getPhotoVideoListener(false))
            }
        }

        if (currentMessage.localThumbUrl != null) {
            thumb = File(currentMessage.localThumbUrl!!)
        } else if (currentMessage.serverThumbUrl != null) {

            getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, true, false)
        }

        // The thumbnail request shows video_placeholder until the local thumbnail file loads.
        val thumbnailRequest = GlideApp.with(activity).asDrawable().load(thumb).placeholder(R.drawable.video_placeholder).transform(
            GlideBlurTransformation(
                1,
                1
            )
        )
        GlideApp.with(activity).asDrawable()
            .load(thumb)
            .thumbnail(thumbnailRequest)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .transition(DrawableTransitionOptions.withCrossFade(200)).centerCrop()
            .into(messageImageView.imageView)


        if (TextUtils.isEmpty(currentMessage.body)) {
            imageDescTv.visibility = View.GONE
        } else {

            imageDescTv.visibility = View.VISIBLE

            showMessageText(imageDescTv, currentMessage.body, fromMe, currentMessage.entities)
        }

        // Own videos: PROCESSING shows CANCEL and observes the local or server path. SUCCESS shows
        // PLAY, or DOWNLOAD without a local file. Any other status shows RELOAD.
        if (fromMe) {
            if (attachStatus == MessageObject.AttachStatus.PROCESSING) {
                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                )
                messageImageView.progress.setProgress(0.01f, false)
                if (TextUtils.isEmpty(video.fileId) && currentMessage.localUrl != null) {
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getPhotoVideoListener(true))
                } else if (currentMessage.serverUrl != null) {
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getPhotoVideoListener(false))
                }
            } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.PLAY), false, true
                )
                if (currentMessage.localUrl == null) {
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                    )
                }
            } else {
                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.RELOAD), false, true
                )
            }
        } else {
            if (attachStatus == MessageObject.AttachStatus.PROCESSING && currentMessage.serverUrl != null) {
                getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getPhotoVideoListener(false))

                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                )
                messageImageView.progress.setProgress(0.01f, false)
            } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.PLAY), false, true
                )
                if (currentMessage.localUrl == null) {
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                    )
                }
            } else {

                messageImageView.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, true
                )
                messageImageView.progress.setProgress(0f, false)
            }
        }


    }


    /**
     * Location layout: a map image in the media box with the text rows hidden. The thumbnail loads
     * from localThumbUrl, and onCreateMap is requested when that file is missing.
     */
    private fun setLocationData(location: PublicMessage.MessageMedia.MediaLocation, mainLayoutP: FrameLayout.LayoutParams, fromMe: Boolean) {


        messageAttachThumb.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        messageTextLayout.visibility = View.GONE
        messagePrimaryText.visibility = View.GONE


        playBtn.visibility = View.GONE
        callImg.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        downloadProgress.visibility = View.GONE


        messageImageView.isClickable = false



        if (TextUtils.isEmpty(location.label)) {
            imageDescTv.visibility = View.GONE
        } else {
            imageDescTv.visibility = View.GONE
            imageDescTv.text = location.label
        }

        val imLp = FrameLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size), resources.getDimensionPixelSize(R.dimen.chat_item_view_image_size))

        imLp.setMargins(0, 0, 0,ChatUiUtils.getMsgTextSize())

        messageImageView.visibility = View.VISIBLE

        val rp = messageImageView.progress


        var thumb: File? = null


        // The progress overlay is cleared because a location has no transfer to show.
        rp.setBackground(null, false, true)

        if (currentMessage.localThumbUrl != null) {
            thumb = File(currentMessage.localThumbUrl!!)
        }

        GlideApp.with(activity).asBitmap().load(thumb).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.map_placeholder)
            .transition(BitmapTransitionOptions.withCrossFade(200))
            .into(messageImageView.imageView)

        // Also fires when the path is set but the file was removed, so a new map is requested on
        // that bind.
        if (thumb == null || !thumb.exists()) {
            delegate?.onCreateMap(currentMessage.id, location)
        }
    }

    /**
     * Contact card: avatar thumbnail, name and phone number. Taps on either text open the
     * attachment. The thumbnail itself does not react.
     */
    private fun setContactData(contact: PublicMessage.MessageMedia.MediaContact, fromMe: Boolean) {

        messageImageView.isClickable = false
        messageImageView.visibility = View.GONE

        playBtn.visibility = View.GONE
        callImg.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        downloadProgress.visibility = View.GONE
        voiceDurationText.visibility = View.GONE

        messageSecondaryText.visibility = View.VISIBLE
        messageTextLayout.visibility = View.VISIBLE
        messagePrimaryText.visibility = View.VISIBLE
        messageAttachThumb.visibility = View.VISIBLE
        messageAttachThumb.image.setImageResource(R.drawable.ic_account_circle_black_24dp)
        contact.accountId?.let { messageAttachThumb.showAvatar(it,true,false) }

        messagePrimaryText.setOnClickListener { v -> delegate?.onAttachmentClick(currentMessage, adapterPosition) }

        messageSecondaryText.setOnClickListener { v -> delegate?.onAttachmentClick(currentMessage, adapterPosition) }

        messageAttachThumb.setOnClickListener(null)

        messageAttachThumb.isClickable = false


        messagePrimaryText.isSingleLine = true
        messagePrimaryText.ellipsize = TextUtils.TruncateAt.MIDDLE



        val number = PhoneNumUtils.getNumberToDisplay(contact.phoneNumber)

        // The name is built from first and last name. If it is blank after trimming, the formatted
        // number is shown as the name.
        var name = String.displayName(contact.firstName, contact.lastName)?:""



        if (name.trim().isEmpty()) {
            name = number
        }


        messagePrimaryText.text = name.trim()



        messageSecondaryText.text = number


        // Replaces the plain number set above with a spannable version of the same text.
        showMessageText(messageSecondaryText, number, fromMe, null)

    }


    /**
     * File row: file icon or transfer overlay, the file name ellipsized in the middle, and the
     * formatted size underneath.
     */
    private fun setFileData(file: PublicMessage.MessageMedia.MediaFile, attachStatus: MessageObject.AttachStatus, fromMe: Boolean) {

        fileSize = file.size?.toLong() ?: 0
        messageImageView.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        playBtn.visibility = View.GONE
        callImg.visibility = View.GONE
        messageTextLayout.visibility = View.VISIBLE
        messageAttachThumb.visibility = View.VISIBLE
        messagePrimaryText.visibility = View.VISIBLE

        messagePrimaryText.isSingleLine = true
        messagePrimaryText.ellipsize = TextUtils.TruncateAt.END

        messagePrimaryText.ellipsize = TextUtils.TruncateAt.MIDDLE




        messagePrimaryText.text = file.fileName


        messageAttachThumb.setOnClickListener(null)
        messageAttachThumb.isClickable = false

        messageSecondaryText.setLayoutParams(ViewUtils.linearMatchWrap())
        messageSecondaryText.visibility = View.VISIBLE

        showMessageText(messageSecondaryText, ChatUiUtils.formatFileSize(fileSize), fromMe, null)


        // Tap on the overlay needs a connection. Without a local file it cancels if PROCESSING or
        // starts the download. A PROCESSING local upload is cancelled and its message deleted.
        // Otherwise a transfer restarts with sendAction true. attachStatus is the bind-time value.
        downloadProgress.setOnClickListener(View.OnClickListener { v ->

            if (ViewUtils.isInternetConnected(context)) {

                if (currentMessage.localUrl == null&&currentMessage.serverUrl != null) {

                    if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

                        getFile(NCPCore.getInstance()).cancelTask(
                            currentMessage.serverUrl!!
                        )

                    } else {
                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                        getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))


                    }
                } else if (attachStatus == MessageObject.AttachStatus.PROCESSING && currentMessage.localUrl != null) {

                    getFile(NCPCore.getInstance()).cancelTask(currentMessage.localUrl!!)
                    getChatKit(NCPCore.getInstance()).message.deleteLocalMessage(currentMessage.id)
                } else if(currentMessage.serverUrl != null) {

                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(true))


                    downloadProgress.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, true
                    )
                }
            }
        })


        // PROCESSING observes the server path when there is no local file, else the local path,
        // with sendAction true. It shows CANCEL at 0.01 and hides the thumbnail with INVISIBLE so
        // the row keeps its width.
        if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

            if (currentMessage.localUrl == null && currentMessage.serverUrl != null) {

                getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))

            } else if (currentMessage.localUrl != null) {

                getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getFileListener(true))
            }

            downloadProgress.progress.setBackground(
                messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, false
            )
            downloadProgress.progress.setProgress(0.01f, false)
            downloadProgress.visibility = View.VISIBLE
            messageAttachThumb.visibility = View.INVISIBLE


        } else if (attachStatus == MessageObject.AttachStatus.FAILED) {

            downloadProgress.progress.setBackground(
                messageImageView.getState(ChatImageView.DrawableProgress.RELOAD), false, false
            )
            downloadProgress.visibility = View.VISIBLE
            messageAttachThumb.visibility = View.INVISIBLE
        } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
            messageAttachThumb.visibility = View.VISIBLE
            messageAttachThumb.image.setImageResource(R.drawable.ic_file)
            downloadProgress.visibility = View.GONE

        } else if (attachStatus == MessageObject.AttachStatus.NONE) {
            downloadProgress.visibility = View.VISIBLE
            messageAttachThumb.visibility = View.INVISIBLE

            if (fromMe && TextUtils.isEmpty(file.fileId) && currentMessage.localUrl != null) {

                getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getFileListener(true))
            } else {
                if (currentMessage.localUrl == null) {

                    var aDown = false

                    aDown = if (ViewUtils.isWiFiData()) {
                        val currentAccount = NCPCore.getInstance().currentAccount
                        currentAccount?.getBoolPref(FieldKey.autoDownFileWiFi, false) ?: false
                    } else {
                        val currentAccount = NCPCore.getInstance().currentAccount
                        currentAccount?.getBoolPref(FieldKey.autoDownFileMobile, false) ?: false
                    }

                    if (aDown&&currentMessage.serverUrl != null) {
                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)

                        getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(true))
                    } else {


                        downloadProgress.progress.setBackground(
                            messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, false
                        )
                    }
                }

            }
        }

    }

    /**
     * Observer for the file, audio and voice overlay. Every update is posted to the UI thread
     * through activity. sendAction makes some progress steps notify the delegate.
     */
    private fun getFileListener(sendAction: Boolean): TaskProgressObserver {
        return object : TaskProgressObserver {
            override fun taskChanged(task: FileTask) {

                if (task.status.state == FileTask.State.PROCESSING) {

                    activity.runOnUiThread {

                        if (downloadProgress.visibility == View.GONE) {
                            downloadProgress.visibility = View.VISIBLE
                        }

                        val newPro = task.status.progress

                        // The overlay is redrawn only when the rounded percentage changes. For
                        // example, a current 0.42 against a new 0.423 gives 42 and 42, so nothing
                        // happens.
                        val updated = (downloadProgress.progress.currentProgress * 100).roundToLong() != (100 * newPro).roundToLong()

                        if (updated) {

                            // onSendAction fires only when the progress times 100 leaves no
                            // remainder modulo 15, compared as a Double.
                            if (sendAction && delegate != null && newPro * 100 % 15 == 0.0) {
                                delegate?.onSendAction(currentMessage)
                            }
                            downloadProgress.progress.setBackground(
                                messageImageView.getState(ChatImageView.DrawableProgress.CANCEL),
                                true,
                                true
                            )
                            // The progress value is passed through its string form to get the
                            // Float that setProgress takes.
                            downloadProgress.progress.setProgress(newPro.toString().toFloat(), true)
                        }
                    }

                } else if (task.status.state == FileTask.State.SUCCESS) {

                    // On SUCCESS the overlay background is cleared. The visibility of
                    // downloadProgress is left as it is.
                    activity.runOnUiThread {
                        downloadProgress.progress.setBackground(null, false, false)
                    }
                }
            }
        }

    }

    /**
     * Observer for the image and video overlay. It also hides downloadProgress on every event,
     * since these types draw progress on messageImageView. Here the sendAction step is 20 instead
     * of 15.
     */
    private fun getPhotoVideoListener(sendAction: Boolean): TaskProgressObserver {
        return object : TaskProgressObserver {
            override fun taskChanged(task: FileTask) {

                activity.runOnUiThread {
                    downloadProgress.visibility = View.GONE

                    if (task.status.state == FileTask.State.PROCESSING) {

                        val newPro = task.status.progress

                        val updated = ((messageImageView.progress.currentProgress * 100).roundToLong() != (100 * newPro).roundToLong())


                        if (updated) {
                            if (sendAction && delegate != null && newPro * 100 % 20 == 0.0) {
                                delegate?.onSendAction(currentMessage)
                            }

                            messageImageView.progress.setBackground(
                                messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                            )
                            messageImageView.progress.setProgress(newPro.toString().toFloat(), true)
                        }

                    } else if (task.status.state == FileTask.State.SUCCESS) {
                        messageImageView.progress.setBackground(null, false, false)

                    }
                }
            }
        }

    }


    /**
     * Voice message: waveform, duration and a play button over the bubble. Transfer status decides
     * between play and the progress overlay. With status NONE a download starts whenever online,
     * with no preference check.
     */
    private fun setVoiceData(voice: PublicMessage.MessageMedia.MediaVoice, attachStatus: MessageObject.AttachStatus) {


        messageImageView.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        messagePrimaryText.visibility = View.GONE
        messageAttachThumb.visibility = View.GONE
        messageTextLayout.visibility = View.VISIBLE
        voiceDurationText.visibility = View.VISIBLE
        playBtn.visibility = View.GONE
        callImg.visibility = View.GONE
        voiceSeekBar.visibility = View.VISIBLE

        // Builds the waveform samples from the message's waveform data. The seek bar starts empty
        // until this runs.
        voiceSeekBar.sample = WaveFormUtils.createWaveForm(voice.waveform)


        // Shows pause only when the media controller is playing this message id and is not paused.
        if (AppMediaController.getInstance().isPlayingMessage(currentMessage.id) && !AppMediaController.getInstance().isMessagePaused()) {
            playBtn.setImageResource(R.drawable.ic_pause_black_24dp)
        } else {
            playBtn.setImageResource(R.drawable.ic_play)
        }

        // A null duration counts as 0. For example, 125 seconds gives "02:05".
        voiceDurationText.text = String.format(Locale.getDefault(), "%02d:%02d", (if (voice.duration == null) 0 else voice.duration)?.div(60), (if (voice.duration == null) 0 else voice.duration)?.rem(60)
        )

        // Play taps download first when only a server copy exists, showing the progress overlay
        // while online. Otherwise they hand playback to the delegate with position 0.
        playBtn.setOnClickListener(View.OnClickListener { v ->
            if (currentMessage.localUrl == null && currentMessage.serverUrl != null) {

                if (ViewUtils.isInternetConnected(activity)) {

                    playBtn.visibility = View.GONE
                    downloadProgress.visibility = View.VISIBLE
                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))


                }

            } else {

                delegate?.onAttachmentClick(currentMessage, 0)
            }
        })

        // Overlay tap: with the bind-time status PROCESSING it cancels the server or local
        // transfer and shows RELOAD. Otherwise, when online, it restarts and observes the server
        // path, or the local path with sendAction true.
        downloadProgress.setOnClickListener(View.OnClickListener { v ->
            if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

                if (currentMessage.localUrl == null && currentMessage.serverUrl != null) {

                    getFile(NCPCore.getInstance()).cancelTask(currentMessage.serverUrl!!)
                } else if (currentMessage.localUrl != null) {
                    getFile(NCPCore.getInstance()).cancelTask(currentMessage.localUrl!!)
                }


                downloadProgress.progress.setBackground(
                    messageImageView.getState(ChatImageView.DrawableProgress.RELOAD), false, false
                )
            } else {

                if (ViewUtils.isInternetConnected(activity)) {
                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)

                    if (currentMessage.localUrl == null && currentMessage.serverUrl != null) {

                        getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))
                    } else if (currentMessage.localUrl != null) {
                        getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getFileListener(true))

                    }

                    downloadProgress.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, false
                    )
                }

            }
        })


        // PROCESSING and FAILED show the overlay instead of play. SUCCESS shows play. NONE shows
        // the overlay and starts the transfer at once when online.
        if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

            playBtn.visibility = View.GONE

            downloadProgress.progress.setBackground(
                messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, false
            )

            downloadProgress.visibility = View.VISIBLE


        } else if (attachStatus == MessageObject.AttachStatus.FAILED) {

            playBtn.visibility = View.GONE

            downloadProgress.progress.setBackground(
                messageImageView.getState(ChatImageView.DrawableProgress.RELOAD), false, false
            )
            downloadProgress.visibility = View.VISIBLE
        } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
            playBtn.visibility = View.VISIBLE
            downloadProgress.visibility = View.GONE
        } else if (attachStatus == MessageObject.AttachStatus.NONE) {
            playBtn.visibility = View.GONE



            downloadProgress.visibility = View.VISIBLE

            if (ViewUtils.isInternetConnected(activity)) {
                getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)


                if (currentMessage.localUrl == null && currentMessage.serverUrl != null) {

                    getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))
                } else if (currentMessage.localUrl != null) {

                    getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getFileListener(true))
                }

            }

        }
    }


    /**
     * Audio file row: label, then duration or size, with the same overlay handling as files. The
     * auto-download decision uses the file preferences.
     */
    private fun setAudioData(audio: PublicMessage.MessageMedia.MediaAudio, attachStatus: MessageObject.AttachStatus, fromMe: Boolean) {

        fileSize = audio.size?.toLong() ?: 0
        messageImageView.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        voiceSeekBar.visibility = View.GONE
        playBtn.visibility = View.GONE
        callImg.visibility = View.GONE
        messageTextLayout.visibility = View.VISIBLE
        messageAttachThumb.visibility = View.VISIBLE
        messagePrimaryText.visibility = View.VISIBLE
        messagePrimaryText.maxLines = 1
        messagePrimaryText.ellipsize = TextUtils.TruncateAt.MIDDLE

        messagePrimaryText.text = audio.label


        messageAttachThumb.setOnClickListener(null)
        messageAttachThumb.isClickable = false

        messageSecondaryText.setLayoutParams(ViewUtils.linearMatchWrap())
        messageSecondaryText.visibility = View.VISIBLE

        var audioInfo: String? = null

        // The duration is formatted when present. When there is no duration or it formats to null,
        // the size text is used.
        if (audio.duration != null)
            audioInfo = Dates.formatDuration(context, (audio.duration ?: 0).toLong())
        if (audioInfo == null) {
            audioInfo = ChatUiUtils.formatFileSize(fileSize)
        }

        showMessageText(messageSecondaryText, audioInfo, fromMe, null)


        downloadProgress.setOnClickListener(View.OnClickListener { v ->

            if (ViewUtils.isInternetConnected(context)) {

                if (currentMessage.localUrl == null&&currentMessage.serverUrl != null) {

                    if (attachStatus == MessageObject.AttachStatus.PROCESSING) {

                        getFile(NCPCore.getInstance()).cancelTask(
                            currentMessage.serverUrl!!
                        )

                    } else {
                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                        getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))


                    }
                } else if (attachStatus == MessageObject.AttachStatus.PROCESSING && currentMessage.localUrl != null) {

                    getFile(NCPCore.getInstance()).cancelTask(currentMessage.localUrl!!)
                    getChatKit(NCPCore.getInstance()).message.deleteLocalMessage(currentMessage.id)
                } else if(currentMessage.serverUrl != null) {

                    getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)
                    getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(true))


                    downloadProgress.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, true
                    )
                }
            }
        })


        if (attachStatus == MessageObject.AttachStatus.PROCESSING) {
            // When a local path exists, the transfer is treated as an upload of the local file.
            if (currentMessage.localUrl != null) {

                if (currentMessage.localUrl != null) {

                    getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getFileListener(true))
                }

            } else if (currentMessage.serverUrl != null) {

                getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(false))

            }

            downloadProgress.progress.setBackground(
                messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), false, false
            )

            downloadProgress.progress.setProgress(0.01f, false)


            downloadProgress.visibility = View.VISIBLE
            messageAttachThumb.visibility = View.INVISIBLE


        } else if (attachStatus == MessageObject.AttachStatus.FAILED) {

            downloadProgress.progress.setBackground(
                messageImageView.getState(ChatImageView.DrawableProgress.RELOAD), false, false
            )

            downloadProgress.visibility = View.VISIBLE
            messageAttachThumb.visibility = View.INVISIBLE
        } else if (attachStatus == MessageObject.AttachStatus.SUCCESS) {
            messageAttachThumb.visibility = View.VISIBLE
            messageAttachThumb.image.setImageResource(R.drawable.ic_file)
            downloadProgress.visibility = View.GONE

        } else if (attachStatus == MessageObject.AttachStatus.NONE) {
            downloadProgress.visibility = View.VISIBLE
            messageAttachThumb.visibility = View.INVISIBLE

            if (fromMe && TextUtils.isEmpty(audio.fileId) && currentMessage.localUrl != null) {

                getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)

                getFile(NCPCore.getInstance()).addObserver(currentMessage.localUrl!!, getFileListener(true))
            } else {
                if (currentMessage.localUrl == null) {

                    var aDown = false

                    aDown = if (ViewUtils.isWiFiData()) {
                        val currentAccount = NCPCore.getInstance().currentAccount
                        currentAccount?.getBoolPref(FieldKey.autoDownFileWiFi, false) ?: false
                    } else {
                        val currentAccount = NCPCore.getInstance().currentAccount
                        currentAccount?.getBoolPref(FieldKey.autoDownFileMobile, false) ?: false
                    }


                    if (aDown&&currentMessage.serverUrl != null) {
                        getChatKit(NCPCore.getInstance()).message.autoDownloadMedia(currentMessage, false, false)

                        getFile(NCPCore.getInstance()).addObserver(currentMessage.serverUrl!!, getFileListener(true))

                    } else {


                        downloadProgress.progress.setBackground(
                            messageImageView.getState(ChatImageView.DrawableProgress.DOWNLOAD), false, false
                        )
                    }
                }

            }
        }

    }


    /**
     * Call log row: a round icon and a title chosen by call type, video flag, direction and missed
     * state. The secondary line shows the duration or the active participant count. Every branch
     * sets textId, so the final getString always gets a string id.
     */
    private fun setCallData(call: PublicMessage.MessageMedia.MediaCall, fromMe: Boolean) {

        messageImageView.visibility = View.GONE
        voiceDurationText.visibility = View.GONE
        messageSecondaryText.visibility = View.GONE
        messageTextLayout.visibility = View.VISIBLE
        messageAttachThumb.visibility = View.GONE
        messagePrimaryText.visibility = View.VISIBLE
        messagePrimaryText.maxLines = 1
        messagePrimaryText.text = call.callType


        messageAttachThumb.setOnClickListener(null)
        messageAttachThumb.isClickable = false

        messageSecondaryText.visibility = View.VISIBLE

        var callImgDrawable = 0
        var textId = 0
        callImg.visibility = View.VISIBLE
        playBtn.visibility = View.GONE
        downloadProgress.visibility = View.GONE

        voiceSeekBar.visibility = View.GONE


        messageSecondaryText.setLayoutParams(ViewUtils.linearMatchWrap())

        // The background is the side colour by default. An active conference switches it to
        // key_activeCall and a missed incoming call to red.
        var bgImg = Theme.getColor(if (fromMe) "key_callOutBg" else "key_callIncBg")


        messagePrimaryText.setTypeface(messagePrimaryText.typeface, Typeface.BOLD)

        if (!fromMe) {

            messagePrimaryText.setTextColor(Theme.getColor("key_primaryColor"))
        }

        if (call.callType == PublicCall.CallType.conference.name) {

            if (call.video) {
                textId = R.string.video_conference
                callImgDrawable = if (fromMe) R.drawable.ic_out_video_call else R.drawable.ic_inc_video_call
            } else {
                textId = R.string.conference_call
                callImgDrawable = if (fromMe) R.drawable.ic_out_voice_call else R.drawable.ic_inc_voice_call
            }


            if (PublicMessage.MessageMedia.MediaCall.CallState.active.name == call.callState) {

                // An active conference shows its participant count, with 0 when the list is null,
                // for example "3" followed by the active_users string.
                val callTimeInfo = String.format(Locale.getDefault(), "%d %s", if (call.activeParticipants!=null)call.activeParticipants?.size else 0, context.getString(R.string.active_users))


                messageSecondaryText.text = callTimeInfo

                bgImg = Theme.getColor("key_activeCall")



            } else {
                var callTimeInfo = ""

                // A positive callTime is truncated to whole seconds before formatting, so 75.9
                // becomes 75. A zero or null callTime shows "0" and the second string.
                if ((call.callTime ?: 0.0) > 0.0) {
                    callTimeInfo = Dates.formatDuration(context, (call.callTime ?: 0.0).toLong())
                } else {
                    callTimeInfo = String.format("0 %s", context.getString(R.string.second))
                }

                messageSecondaryText.text = callTimeInfo
            }
        } else {
            // A non-conference call counts as missed when callTime is null or exactly 0.0. Only
            // incoming calls use this flag.
            val missed = call.callTime==null||call.callTime == 0.0


            if (fromMe) {

                if (call.video) {
                    textId = R.string.out_video_call
                    callImgDrawable = R.drawable.ic_out_video_call
                } else {
                    textId = R.string.out_call
                    callImgDrawable = R.drawable.ic_out_voice_call
                }
            } else if (call.video) {
                if (missed) {
                    textId = R.string.missed_video_call
                    callImgDrawable = R.drawable.ic_mis_video_call
                    bgImg = Color.RED
                } else {
                    textId = R.string.in_video_call
                    callImgDrawable = R.drawable.ic_inc_video_call
                }
            } else {
                if (missed)  {
                    textId = R.string.missed_call
                    callImgDrawable = R.drawable.ic_mis_voice_call
                    bgImg = Color.RED
                } else {
                    textId = R.string.in_call
                    callImgDrawable = R.drawable.ic_inc_voice_call
                }
            }

            var callTimeInfo = ""

            if ((call.callTime ?: 0.0) > 0.0) {


                callTimeInfo = Dates.formatDuration(context, (call.callTime ?: 0.0).toLong())
            } else {
                callTimeInfo = String.format("0 %s", context.getString(R.string.second))

            }

            messageSecondaryText.text = callTimeInfo

        }
        callImg.background = ViewUtils.getCircle(bgImg)

        callImg.setImageResource(callImgDrawable)

        // Replaces the raw callType text set at the top with the localised title.
        messagePrimaryText.text = context.getString(textId)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * When a row is reattached during a transfer, fresh observers are added so the overlay keeps
     * updating. Nothing runs if bind has not set currentMessage yet.
     */
    override fun onAttachedToWindow() {

        super.onAttachedToWindow()
        if (!::currentMessage.isInitialized) return
        val messageType = currentMessage.type

        if (currentMessage.attachStatus == MessageObject.AttachStatus.PROCESSING) {
            when (messageType) {
               PublicMessage.MessageType.IMAGE, PublicMessage.MessageType.VIDEO -> { // image, video
                    messageImageView.progress.setBackground(
                        messageImageView.getState(ChatImageView.DrawableProgress.CANCEL), true, true
                    )
                    messageImageView.progress.setProgress(0.01f, true)


                    // The sender's own message with a local path observes that path with
                    // sendAction true. Anything else with a server URL observes the download.
                    if (currentMessage.ownerId == NCPCore.getInstance().currentAccount?.accountId && currentMessage.localUrl != null) {
                        getFile(NCPCore.getInstance()).addObserver(
                            currentMessage.localUrl!!, getPhotoVideoListener(true)
                        )

                    } else if (currentMessage.serverUrl != null) {
                        getFile(NCPCore.getInstance()).addObserver(
                            currentMessage.serverUrl!!, getPhotoVideoListener(false)
                        )

                    }
                }

               // For voice and file messages the sender's local file must exist on disk; otherwise
               // the server path is observed. Audio messages are not covered here.
               PublicMessage.MessageType.VOICE, PublicMessage.MessageType.FILE -> if (currentMessage.ownerId == NCPCore.getInstance().currentAccount?.accountId && File(currentMessage.localUrl?:"").exists()) { // voice, file

                    getFile(NCPCore.getInstance()).addObserver(
                        currentMessage.localUrl!!, getFileListener(true)
                    )
                } else if (currentMessage.serverUrl != null) {
                    getFile(NCPCore.getInstance()).addObserver(
                        currentMessage.serverUrl!!, getFileListener(false)
                    )
                }
            }
        }

    }

    /**
     * Moves the voice playback display. The absolute progress is used. Values below 1 are
     * fractions and scaled by 100; larger values are already percentages. Both are clamped to
     * 0–100 and truncated. For example, 0.427 becomes 42 and 150 becomes 100.
     */
    fun updateAudioPlayingProgress(sec: Int, progress: Float) {
        val absProgress = abs(progress)

        // Zero seconds with zero progress means playback stopped, so the full message duration
        // comes back and the wave resets.
        if (absProgress == 0f && sec == 0) {
            val duration = currentMessage.mediaObject?.voice?.duration ?: 0
            voiceDurationText.text =
                String.format(Locale.getDefault(), "%02d:%02d", duration / 60, duration % 60)
            voiceSeekBar.progress = 0f
        } else {
            voiceDurationText.text =
                String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60)

            val newProgress = if (absProgress < 1) {
                (absProgress * 100).coerceAtMost(100f).coerceAtLeast(0f)
            } else {
                absProgress.coerceAtMost(100f).coerceAtLeast(0f)
            }
            voiceSeekBar.progress = newProgress.toInt().toFloat()
        }
    }

    /**
     * Sets the play button icon. When playback ended, the wave is reset after 50 ms on the UI
     * thread rather than at once.
     */
    fun updatePlayImage(resId: Int, ended: Boolean) {
        playBtn.setImageResource(resId)

        if (ended) {
            AppUIController.runOnUIThread(
                {
                    voiceSeekBar.progress = 0f
                },
                50L
            )
        }
    }


    /**
     * Turns on AppCompat vector loading from resources once, when the class is first used, before
     * any row loads its vector drawables.
     */
    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
