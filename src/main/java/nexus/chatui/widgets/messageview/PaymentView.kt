/*
 * Builds and binds one chat row for a payment or payment-request message. The row has a bubble
 * with an optional author name and a reply preview. Below those sit a coloured card with the
 * formatted amount and transfer state, optional caption text, and an info strip with the edited
 * marker, time and delivery status. The init block builds the whole view tree once, and bind() is
 * then called for each message to move the bubble to the sent or received side, wire the delegate
 * callbacks and fill status, reply, reactions and payment data. setChannelType should be called
 * before bind, because bind reads channelType to choose group layout, author names and status
 * icons.
 */
package nexus.chatui.widgets.messageview

import android.annotation.SuppressLint
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme.dp
import nexus.appui.Theme.font_2
import nexus.appui.Theme.getColor
import nexus.appui.utils.TextDrawable
import nexus.appui.utils.ViewUtils
import nexus.chat.getChatKit
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.MessageObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.Dates
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.rows.RowNameWithCategory
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.methods.publicmethods.PublicMessage.MessageStatus
import nexus.core.models.AccountObject
import nexus.core.util.Currency
import nexus.core.util.formattedAmount

/**
 * Row view that is built once in code and rebound through bind(). Every field below is reassigned
 * or restyled on each bind, so a recycled instance must not keep state from its previous message.
 */
@SuppressLint("UseCompatLoadingForDrawables", "ViewConstructor")
class PaymentView(ctx: Context) : RelativeLayout(ctx) {
    companion object {
        /**
         * Runs once, when the class is first initialised and before any instance exists, so that
         * vector drawables referenced by resource id can be loaded through AppCompat.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    var ctx: Context
    /**
     * Set only in bind(). setData and the reply loader use it for strings and image loading, so
     * neither may run before the first bind.
     */
    internal lateinit var activity: Activity
    /**
     * The avatar and reaction click listeners set up in init read this, so a click on them before
     * the first bind() would throw UninitializedPropertyAccessException.
     */
    lateinit var currentMessage: MessageObject
    /**
     * Starts as "DM". In bind() any other value counts as a group. "Saved" and "Broadcast" also
     * force the seen status icon on sent messages.
     */
    private var channelType: String
    var delegate: MessageItemDelegate? = null
    private var adapterPosition = 0

    /**
     * Horizontal padding in pixels, shared by the payment card and the caption text so their edges
     * line up. It is set to dp(7) in init.
     */
    private var bubblePad = 0

    private var longClicked = false

    private var messageAuthorName: RowNameWithCategory
    var avatarImageView: AvatarImageView
    /**
     * Picks a colour from the author's display name for the author name text.
     */
    private var generator: TextDrawable.ColorGenerator

    var bubbleLayout: FrameLayout
    var dateTv: TextView
    var unreadMsgTv: TextView
    private var replyMessageLyt: LinearLayout
    private var replyLine: View
    var replyMessageImage: ImageView
    internal var replyMessageName: TextView
    internal var replyMessageText: ChatTextView
    private var messageContent: LinearLayout
    private var paymentContent: LinearLayout
    var titleTv: TextView
    private var amountTv: TextView
    private var payStateImg: ImageView
    private var payStateTv: TextView
    private var messageText: ChatTextView
    private var editView: TextView
    private var messageTimeView: TextView
    private var infoLayout: LinearLayout
    private var messageStatusView: ImageView
    private var reactionTv: ChatTextView
    /**
     * Kept INVISIBLE inside the bubble's FrameLayout with the same text as reactionTv. INVISIBLE
     * views are still measured, so the bubble becomes at least as wide as the reaction chip shown
     * below it.
     */
    private var hidedReactTv: ChatTextView

    /**
     * Holds the bubble and the reaction chip as siblings. bind() moves this container to the left
     * or right edge of the row.
     */
    private var bubbleReactLyt: RelativeLayout

    init {
        this.ctx = ctx
        // Default until setChannelType is called. bind() treats every non-"DM" value as a group
        // channel.
        this.channelType = "DM"

        val typeface = font_2

        // Animates children as they are added, removed or change visibility, for example when the
        // reaction chip or the author name appears.
        layoutTransition = LayoutTransition()

        generator = TextDrawable.ColorGenerator.MATERIAL
        val p5 = dp(5f)
        bubblePad = dp(7f)

        setPadding(dp(10f), 0, dp(10f), 0)

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The row fills the list width and wraps its
        // height.
        var layoutParams = LayoutParams(-1, -2)
        layoutParams.setMargins(0, dp(2f), 0, dp(1f))
        this.layoutParams = layoutParams

//      Date, Unread Messages View
        val dataLyt = LinearLayout(context)
        dataLyt.orientation = LinearLayout.VERTICAL
        dataLyt.gravity = Gravity.CENTER
        // The id lets the avatar and the bubble container be placed BELOW this block through
        // RelativeLayout rules.
        dataLyt.id = R.id.unread_messages_id
        addView(dataLyt, LayoutParams(-1, -2))

        dateTv = TextView(context)
        dateTv.setTextColor(getColor("key_rowTextBlack"))
        dateTv.setPadding(p5, 0, p5, dp(1f))
        dateTv.visibility = View.GONE
        dateTv.gravity = Gravity.CENTER
        // Date label is one sp smaller than the configured message text size. For example, a
        // message size of 16 gives 15sp.
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 1).toFloat())
        dateTv.setTypeface(typeface)
        val dataTv = ViewUtils.linearWrapWrap()
        dataTv.bottomMargin = p5
        dataLyt.addView(dateTv, dataTv)

        unreadMsgTv = TextView(context)
        unreadMsgTv.setBackgroundColor(getColor("key_dividerGrey"))
        unreadMsgTv.setTextColor(getColor("key_rowTextBlack"))
        unreadMsgTv.setPadding(p5, dp(3f), p5, dp(3f))
        unreadMsgTv.isSingleLine = true
        unreadMsgTv.visibility = View.GONE
        unreadMsgTv.gravity = Gravity.CENTER
        unreadMsgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        unreadMsgTv.setTypeface(typeface)
        unreadMsgTv.setText(R.string.unread_messages)
        val unreadTv = ViewUtils.linearMatchWrap()
        unreadTv.bottomMargin = p5
        dataLyt.addView(unreadMsgTv, unreadTv)

        avatarImageView = AvatarImageView(context)
        avatarImageView.image.setImageResource(R.drawable.ic_avatar)
        avatarImageView.visibility = View.GONE
        avatarImageView.isClickable = true
        avatarImageView.setOnClickListener {
            delegate?.onAvatarClick(currentMessage)
        }
        // Reuses the local variable for the avatar's own 36dp square params.
        layoutParams = LayoutParams(
            dp(36f),
            dp(36f)
        )
        // -1 equals RelativeLayout.TRUE. bind() later replaces these params with new ones for the
        // sent or received side.
        layoutParams.addRule(ALIGN_PARENT_LEFT, -1)
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(BELOW, R.id.unread_messages_id)
        addView(avatarImageView, layoutParams)

        bubbleReactLyt = RelativeLayout(context)
        val reactLyt = LayoutParams(-2, -2)
        reactLyt.addRule(BELOW, R.id.unread_messages_id)
        addView(bubbleReactLyt, reactLyt)

        bubbleLayout = FrameLayout(context)
        // Referenced by the reaction chip's BELOW, ALIGN_START and ALIGN_END rules in bind().
        bubbleLayout.id = R.id.bubble_layout_id
        bubbleLayout.isClickable = true
        bubbleLayout.isFocusable = true
        bubbleLayout.minimumHeight = resources.getDimensionPixelSize(R.dimen.chat_item_view_bubble_min_height)
        bubbleLayout.minimumWidth = resources.getDimensionPixelSize(R.dimen.chat_item_view_bubble_min_width)
        bubbleReactLyt.addView(bubbleLayout, LayoutParams(-2, -2))

        reactionTv = ChatTextView(context)
        reactionTv.setEmojiSize(dp(18f))
        reactionTv.visibility = View.GONE
        reactionTv.isSingleLine = true
        reactionTv.setPadding(p5, dp(2f), p5, dp(3f))
        reactionTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        reactionTv.setTypeface(typeface)
        reactionTv.setTextColor(getColor("key_incMsgText"))
        // Starts with plain params. bind() replaces them so the chip sits under the bubble and
        // overlaps it by 7dp.
        bubbleReactLyt.addView(reactionTv, LayoutParams(-2, -2))
        reactionTv.setOnClickListener {
            delegate?.onEmojiClick(currentMessage)
        }

        hidedReactTv = ChatTextView(context)
        hidedReactTv.setEmojiSize(dp(18f))
        hidedReactTv.visibility = View.INVISIBLE
        hidedReactTv.isSingleLine = true
        hidedReactTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        bubbleLayout.addView(hidedReactTv, ViewUtils.frameWrapWrap())


        // Vertical stack inside the bubble, in this order: author name, reply preview, message
        // content (payment card, then caption), and info strip.
        val bubbleContent = LinearLayout(context)
        bubbleContent.orientation = LinearLayout.VERTICAL
        val frameLay = ViewUtils.frameWrapWrap()
        frameLay.gravity = Gravity.CENTER_VERTICAL
        bubbleLayout.addView(bubbleContent, frameLay)

        messageAuthorName =
            RowNameWithCategory(context, 14f, Gravity.CENTER_VERTICAL, 2f)
        messageAuthorName.nameTv.setTextColor(getColor("key_statusBar"))
        messageAuthorName.visibility = View.GONE
        messageAuthorName.nameTv.setTypeface(font_2, Typeface.BOLD)
        messageAuthorName.setPadding(0, 0, 0, dp(1f))
        bubbleContent.addView(messageAuthorName, ViewUtils.linearWrapWrap())

//        Reply To Message
        replyMessageLyt = LinearLayout(context)
        replyMessageLyt.visibility = View.GONE
        replyMessageLyt.isClickable = true
        replyMessageLyt.isFocusable = true
        replyMessageLyt.gravity = Gravity.CENTER_VERTICAL
        replyMessageLyt.orientation = LinearLayout.HORIZONTAL
        replyMessageLyt.setPadding(dp(2f), 0, 0, p5)
        bubbleContent.addView(replyMessageLyt, ViewUtils.linearWrapWrap())

        replyLine = View(context)
        replyLine.setBackgroundColor(getColor("key_primaryColor"))
        replyMessageLyt.addView(replyLine, ViewUtils.linearParams(2, 35))

        replyMessageImage = ImageView(context)
        val imgLyt = ViewUtils.linearParams(
            35,
            35
        )
        imgLyt.setMargins(p5, 0, 0, 0)
        replyMessageLyt.addView(replyMessageImage, imgLyt)
        replyMessageImage.visibility = View.GONE
        replyMessageImage.scaleType = ImageView.ScaleType.CENTER_CROP

        val replyTexts = LinearLayout(context)
        replyTexts.orientation = LinearLayout.VERTICAL
        replyTexts.setPadding(p5, 0, p5, 0)
        val tvRLyt = ViewUtils.linearMatchWrap()
        // Weight 1 lets the reply texts take the width left after the accent line and the
        // thumbnail.
        tvRLyt.weight = 1f
        replyMessageLyt.addView(replyTexts, tvRLyt)

        replyMessageName = TextView(context)
        replyTexts.addView(replyMessageName, ViewUtils.linearWrapWrap())
        replyMessageName.setText(R.string.user)
        replyMessageName.isSingleLine = true
        replyMessageName.setTextColor(getColor("key_primaryColor"))
        replyMessageName.setTypeface(typeface, Typeface.BOLD)
        replyMessageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())

        replyMessageText = ChatTextView(context)
        replyTexts.addView(replyMessageText, ViewUtils.linearWrapWrap())
        replyMessageText.setTypeface(typeface)
        replyMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (ChatUiUtils.getMsgTextSize() - 2).toFloat())
        replyMessageText.isSingleLine = true
        // One line with an end ellipsis keeps a long replied-to text from making the reply block
        // grow taller.
        replyMessageText.maxLines = 1
        replyMessageText.ellipsize = TextUtils.TruncateAt.END
        replyMessageText.setText(R.string.message)

        messageContent = LinearLayout(context)
        bubbleContent.addView(messageContent, ViewUtils.linearWrapWrap())
        messageContent.orientation = LinearLayout.VERTICAL

        paymentContent = LinearLayout(context)
        messageContent.addView(paymentContent, ViewUtils.linearWrapWrap())
        paymentContent.orientation = LinearLayout.VERTICAL
        // Initial fill only. setData replaces it with a rounded rectangle whose colour depends on
        // direction and transfer state.
        paymentContent.setBackgroundColor(getColor("key_primaryColor"))
        paymentContent.minimumWidth = dp(250f)
        paymentContent.setPadding(bubblePad, bubblePad, bubblePad, p5)

        val headLyt = LinearLayout(context)
        headLyt.gravity = Gravity.CENTER_VERTICAL
        headLyt.orientation = LinearLayout.HORIZONTAL
        paymentContent.addView(headLyt, ViewUtils.linearWrapWrap())

        titleTv = TextView(context)
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        titleTv.setPadding(dp(5f), 0, dp(25f), 0)
        titleTv.setTypeface(typeface)
        titleTv.setText(R.string.transfers)
        headLyt.addView(titleTv, ViewUtils.linearMatchWrap())

        val amountLyt = LinearLayout(context)
        amountLyt.orientation = LinearLayout.HORIZONTAL
        paymentContent.addView(amountLyt, ViewUtils.linearWrapWrap())

        amountTv = TextView(context)
        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        amountTv.setTextColor(Color.WHITE)
        amountTv.setTypeface(typeface)
        amountTv.setPadding(0, dp(12f), 0, dp(14f))
        amountTv.isSingleLine = true
        // Shown until setData writes the formatted wallet amount.
        amountTv.text = "0.0"
        amountLyt.addView(amountTv, ViewUtils.linearWrapWrap())

        val bottomLyt = LinearLayout(context)
        bottomLyt.gravity = Gravity.CENTER_VERTICAL
        bottomLyt.orientation = LinearLayout.HORIZONTAL
        paymentContent.addView(bottomLyt, ViewUtils.linearWrapWrap())

        payStateImg = ImageView(context)
        // Tints whichever state icon setData sets so it matches the white text on the card.
        payStateImg.setColorFilter(Color.WHITE)
        bottomLyt.addView(payStateImg, ViewUtils.linearParams(20, 20))

        payStateTv = TextView(context)
        payStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        payStateTv.setPadding(dp(5f), 0, dp(20f), 0)
        payStateTv.setTypeface(typeface)
        payStateTv.setTextColor(Color.WHITE)
        bottomLyt.addView(payStateTv, ViewUtils.linearMatchWrap())

        // Optional caption under the card. setData hides it when the message body is null or
        // empty.
        messageText = ChatTextView(context)
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ChatUiUtils.getMsgTextSize().toFloat())
        messageText.setEmojiSizeRes(R.dimen.chat_item_view_emoji_size, false)
        messageText.setTextColor(getColor("key_rowTextBlack"))
        messageText.setTypeface(typeface)
        messageContent.addView(messageText, ViewUtils.linearMatchWrap())
        messageText.setPadding(bubblePad, 0, bubblePad, 0)

        infoLayout = LinearLayout(context)
        infoLayout.orientation = LinearLayout.HORIZONTAL
        infoLayout.gravity = Gravity.CENTER_VERTICAL
        infoLayout.setPadding(0, p5, p5, p5)
        val infoLay = ViewUtils.linearWrapWrap()
        // END gravity pushes the edited marker, time and status icon to the bubble's trailing
        // edge.
        infoLay.gravity = Gravity.END
        bubbleContent.addView(infoLayout, infoLay)

        editView = TextView(context)
        editView.setTypeface(typeface)
        // bind() shows this only when the message state equals 1.
        editView.visibility = View.GONE
        editView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        editView.text = context.getString(R.string.edited)
        editView.setPadding(0, 0, dp(2f), 0)
        infoLayout.addView(editView, ViewUtils.linearWrapWrap())

        messageTimeView = TextView(context)
        messageTimeView.setTypeface(typeface)
        messageTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        infoLayout.addView(messageTimeView, ViewUtils.linearWrapWrap())

        messageStatusView = ImageView(context)
        messageStatusView.scaleType = ImageView.ScaleType.CENTER_CROP
        // bind() makes it visible only for the user's own messages.
        messageStatusView.visibility = View.GONE
        messageStatusView.setColorFilter(getColor("key_messageStatusIcon"), PorterDuff.Mode.SRC_IN)
        val statusLyt = ViewUtils.linearParams(15, 15)
        statusLyt.setMargins(dp(3f), 0, 0, 0)
        infoLayout.addView(messageStatusView, statusLyt)
    }

    fun setChannelType(channelType: String) {
        this.channelType = channelType
    }

    /**
     * Fills the row for one message and must run on the main thread because it changes views.
     * params.fromMe picks the side and colours. params.lastIsThis and params.isLast choose the
     * bubble shape and whether the author header shows. The reply, reactions and payment card are
     * filled last, after layout params are applied.
     */
    fun bind(message: MessageObject, owner: ChannelMemberObject?, adapterPosition: Int, params: MessageParams, activity: Activity) {
        this.adapterPosition = adapterPosition
        currentMessage = message
        this.activity = activity
        // Any channel type other than "DM" counts as a group, so "Saved" and "Broadcast" also get
        // the 40dp avatar margin on incoming rows.
        val isGroup = channelType != "DM"

        // Stays null when the message has no media object or the media has no wallet. In that case
        // setData is not called at the end.
        var wallet: PublicMessage.MessageMedia.MediaWallet? = null
        if (currentMessage.mediaObject != null) {
            wallet = currentMessage.mediaObject!!.wallet
        }

        // This is the container's existing params object, not a copy. Rules from an earlier bind
        // stay on it, so each branch clears the opposite alignment with 0 before setting its own.
        val bubbleLyt = bubbleReactLyt.layoutParams as LayoutParams
        // New params are made on every bind so the avatar, bubble and reaction rules from an
        // earlier bind don't pile up.
        val avatarLyt = LayoutParams(dp(36f), dp(36f))
        val reactLyt = LayoutParams(-2, -2)
        // The negative top margin pulls the reaction chip up by 7dp so it overlaps the bubble's
        // bottom edge.
        reactLyt.setMargins(0, -dp(7f), 0, 0)
        val bublLyt = LayoutParams(-2, -2)

        val timeLyt = ViewUtils.linearWrapWrap()
        timeLyt.gravity = Gravity.END

        val drShape = GradientDrawable()
        // Resets any style a reused view may have been left with.
        messageText.setTypeface(messageText.typeface, Typeface.NORMAL)
        if (params.fromMe) {
            messageText.setTextColor(getColor("key_outMsgText"))
            titleTv.setTextColor(getColor("key_outMsgText"))
            replyMessageText.setTextColor(getColor("key_outMsgText"))
            replyMessageText.setTextColor(getColor("key_outMsgText"))
            messageTimeView.setTextColor(getColor("key_outMsgInfo"))
            editView.setTextColor(getColor("key_outMsgInfo"))
            replyLine.setBackgroundColor(getColor("key_outMsgReply"))
            drShape.setColor(getColor("key_progressOut"))
            reactionTv.background = ViewUtils.getRect(getColor("key_ReactionBgOut"), dp(15f), getColor("key_ReactionLine"))

            // Sent messages align right with a 48dp left margin. Their reaction chip is aligned to
            // the bubble's start edge.
            bubbleLyt.setMargins(dp(48f), 0, 0, 0)
            bubbleLyt.addRule(ALIGN_PARENT_LEFT, 0)
            bubbleLyt.addRule(ALIGN_PARENT_RIGHT, -1)
            bubbleReactLyt.layoutParams = bubbleLyt
            avatarLyt.addRule(ALIGN_PARENT_RIGHT, -1)
            avatarLyt.addRule(ALIGN_PARENT_BOTTOM)
            bublLyt.addRule(ALIGN_PARENT_END)
            reactLyt.addRule(BELOW, R.id.bubble_layout_id)
            reactLyt.addRule(ALIGN_START, R.id.bubble_layout_id)
            avatarImageView.visibility = View.GONE
            messageAuthorName.visibility = View.GONE

        } else {
            messageText.setTextColor(getColor("key_incMsgText"))
            titleTv.setTextColor(getColor("key_incMsgText"))
            replyMessageText.setTextColor(getColor("key_incMsgText"))
            messageTimeView.setTextColor(getColor("key_incMsgInfo"))
            editView.setTextColor(getColor("key_incMsgInfo"))
            replyLine.setBackgroundColor(getColor("key_incMsgReply"))
            drShape.setColor(getColor("key_progressInc"))

            reactionTv.background = ViewUtils.getRect(getColor("key_ReactionBgInc"), dp(15f), getColor("key_ReactionLine"))
            bubbleLyt.addRule(ALIGN_PARENT_RIGHT, 0)
            bubbleLyt.addRule(ALIGN_PARENT_LEFT, -1)
            // Received messages align left. In group channels the 40dp start margin leaves room
            // for the 36dp avatar, and the 45dp end margin keeps the bubble off the right edge.
            val start = if (isGroup) dp(40f) else 0
            bubbleLyt.setMargins(start, 0, dp(45f), 0)
            bubbleReactLyt.layoutParams = bubbleLyt
            avatarLyt.addRule(ALIGN_PARENT_LEFT, -1)
            avatarLyt.addRule(ALIGN_PARENT_BOTTOM)
            bublLyt.addRule(ALIGN_PARENT_START)
            reactLyt.addRule(BELOW, R.id.bubble_layout_id)
            // On received messages the reaction chip lines up with the bubble's end edge, the
            // opposite of sent messages.
            reactLyt.addRule(ALIGN_END, R.id.bubble_layout_id)
            // If params.lastIsThis is true, both avatar and name are hidden. Otherwise DM channels
            // hide only the name. When owner is null in a non-DM channel, no case matches and the
            // name and avatar keep their previous visibility.
            if (params.lastIsThis) {
                avatarImageView.visibility = View.GONE
                messageAuthorName.visibility = View.GONE
                messageAuthorName.nameTv.setText("")
            } else {
                when {
                    channelType == "DM" -> {
                        messageAuthorName.visibility = View.GONE
                        messageAuthorName.nameTv.setText("")
                    }
                    owner != null -> {
                        val text = owner.account.displayName
                        messageAuthorName.visibility = View.VISIBLE
                        messageAuthorName.nameTv.text = text
                        messageAuthorName.nameTv.setTextColor(generator.getColor(text))
                        if (isGroup) {
                            avatarImageView.visibility = View.VISIBLE
                            avatarImageView.showAvatar(owner.account, true, false)
                        } else {
                            avatarImageView.visibility = View.GONE
                        }
                    }
                }
            }
        }
        drShape.cornerRadius = 8f

        setBubble(params)

        val p5 = dp(5f)

        // Applied after the branches, so the side rules chosen above take effect in the same
        // layout pass.
        avatarImageView.layoutParams = avatarLyt

        // Only state 1 shows the edited marker. Any other value hides it.
        editView.visibility = if (currentMessage.state == 1) View.VISIBLE else View.GONE
        messageTimeView.text = Dates.getChatDetailsTime(currentMessage.createdAt)

        // Listeners are replaced on every bind, so they capture this call's message and position
        // and not those of a recycled row.
        bubbleLayout.setOnClickListener {
            delegate?.onAttachmentClick(message, adapterPosition)
        }

        // Returning true consumes the long press, so the plain click listener does not also fire.
        bubbleLayout.setOnLongClickListener {
            delegate?.onBubbleClick(message, true, adapterPosition, adapterPosition)
            true
        }
        messageText.setOnLongClickListener {
            longClicked = true
            delegate?.onBubbleClick(message, true, adapterPosition, adapterPosition)
            true
        }
        // Taps on the row outside the bubble report the same bubble callback as a long press.
        setOnClickListener {
            delegate?.onBubbleClick(message, true, adapterPosition, adapterPosition)
        }

        // The ordinal checks depend on MessageStatus declaration order: any status declared before
        // NEW counts as pending and shows the waiting icon.
        val status = currentMessage.status
        if (params.fromMe) {
            messageStatusView.visibility = View.VISIBLE
            when {
                status.ordinal < MessageStatus.NEW.ordinal -> {
                    messageStatusView.setImageResource(R.drawable.ic_status_waiting)
                    messageStatusView.setColorFilter(getColor("key_outMsgInfo"))
                }
                status == MessageStatus.ERROR -> {
                    messageStatusView.setImageResource(R.drawable.ic_error)
                    messageStatusView.setColorFilter(Color.RED)
                }
                else -> {
                    when {
                        // In Saved and Broadcast channels, any status past pending that is not
                        // ERROR shows the seen icon in the seen colour.
                        channelType == "Saved" || channelType == "Broadcast" -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_seen)
                            messageStatusView.setColorFilter(getColor("key_msgSeenStatus"))
                        }
                        status == MessageStatus.NEW -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_delivered)
                            messageStatusView.setColorFilter(getColor("key_outMsgInfo"))
                        }
                        // DELIVERED uses the seen icon in the plain info colour. Every later
                        // status, such as SEEN, falls to the else branch and uses the seen colour.
                        status == MessageStatus.DELIVERED -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_seen)
                            messageStatusView.setColorFilter(getColor("key_outMsgInfo"))
                        }
                        else -> {
                            messageStatusView.setImageResource(R.drawable.ic_status_seen)
                            messageStatusView.setColorFilter(getColor("key_msgSeenStatus"))
                        }
                    }
                }
            }
        } else {
            messageStatusView.visibility = View.GONE
            // Runs on every bind, so an incoming message that is still ordered before SEEN asks
            // the delegate for a seen acknowledgement each time the row is bound.
            if (status.ordinal < MessageStatus.SEEN.ordinal) {
                delegate?.needSendSeenAck(currentMessage)
            }
        }

        messageAuthorName.setPadding(0, 0, 0, dp(1f))
        // Clears any background a reused info strip may have, and the -2dp top margin below pulls
        // the time strip closer to the content.
        infoLayout.setBackgroundColor(0x00000000)
        timeLyt.setMargins(0, -dp(2f), 0, 0)
        replyMessageLyt.setPadding(0, 0, 0, p5)
        messageAuthorName.setPadding(0, 0, 0, dp(1f))
        // The params built above are applied here in one pass, after the branches have set their
        // rules.
        infoLayout.layoutParams = timeLyt
        bubbleLayout.layoutParams = bublLyt
        reactionTv.layoutParams = reactLyt
        // Filled in this order: reply preview, reactions, then the payment card, which is skipped
        // when there is no wallet.
        setReplyMessageData(params.fromMe)
        setReactions()
        if (wallet != null)
            setData(message.body, wallet, params)
    }

    /**
     * Fills the card. A null or empty caption hides the caption view. The amount is formatted with
     * the currency named by wallet.currency. Type "request" gets the requesting title, and any
     * other type gets the sending title.
     */
    private fun setData(text: String?, wallet: PublicMessage.MessageMedia.MediaWallet, params: MessageParams) {

        if (TextUtils.isEmpty(text))
            messageText.visibility = View.GONE
        else {
            messageText.visibility = View.VISIBLE
            messageText.text = text
        }

        amountTv.text = wallet.amount.formattedAmount(Currency.valueOf(wallet.currency))
        var title = activity.getString(R.string.sending_money)
        if (wallet.type == "request")
            title = activity.getString(R.string.requesting_money)
        titleTv.text = title

        // Starting colour depends on direction. The states below may replace the icon and colour,
        // and a state not listed keeps this colour with the waiting icon. For example, "sent"
        // gives the delivered icon with the base colour, while "accepting_failed" gives the error
        // icon and the error colour.
        var color = if (params.fromMe) 0xFF5AC8FA.toInt() else 0xFF6C90D9.toInt()
        var stateImg = R.drawable.ic_status_waiting
        when (wallet.state) {
            "created"           -> { stateImg = R.drawable.ic_status_waiting }
            "requesting"        -> { stateImg = R.drawable.ic_status_waiting }
            "requested"         -> { stateImg = R.drawable.ic_status_delivered }
            "requesting_failed" -> {
                stateImg = R.drawable.ic_error
                color = 0xFFFF3B2F.toInt()
            }
            "sending"           -> { stateImg = R.drawable.ic_status_waiting }
            "sent"              -> { stateImg = R.drawable.ic_status_delivered }
            "sending_failed"    -> {
                stateImg = R.drawable.ic_error
                color = 0xFFFF3B2F.toInt()
            }
            "accepting"         -> { stateImg = R.drawable.ic_status_waiting }
            "accepted"          -> { stateImg = R.drawable.ic_status_seen }
            "accepting_failed"  -> {
                stateImg = R.drawable.ic_error
                color = 0xFFFF3B2F.toInt()
            }
            "rejecting"         -> {
                stateImg = R.drawable.ic_cancel
                color = 0xFF989898.toInt()
            }
            "rejected"          -> {
                stateImg = R.drawable.ic_cancel
                color = 0xFF989898.toInt()
            }
            "rejecting_failed"  -> {
                stateImg = R.drawable.ic_cancel
                color = 0xFF989898.toInt()
            }
            "cancelling"        -> {
                stateImg = R.drawable.ic_cancel
                color = 0xFF989898.toInt()
            }
            "cancelled"         -> {
                stateImg = R.drawable.ic_cancel
                color = 0xFF989898.toInt()
            }
            "cancelling_failed" -> {
                stateImg = R.drawable.ic_cancel
                color = 0xFF989898.toInt()
            }
        }

        // The label shows the raw state string after the "transfer" text. For example, state
        // "accepted" appears as that string followed by "accepted".
        payStateTv.text = "${context.getString(R.string.transfer)} ${wallet.state}"
        payStateImg.setImageResource(stateImg)
        // Sent and received cards swap which of the first two size arguments drops to 0 when
        // params.lastIsThis is true. The other stays 16dp, which mirrors the card for each side.
        if (params.fromMe)
            paymentContent.background = ViewUtils.getRect(color, dp(16f), if (params.lastIsThis) 0 else dp(16f), 0, 0)
        else
            paymentContent.background = ViewUtils.getRect(color, if (params.lastIsThis) 0 else dp(16f), dp(16f), 0, 0)
    }

    /**
     * Bubble shape from two flags: lastIsThis with isLast gives END, lastIsThis without isLast
     * gives MIDDLE, isLast alone gives NOT_ANGLE, and neither gives START. The last else-if is
     * reached only when lastIsThis is false. Returns false in every case.
     */
    fun setBubble(params: MessageParams): Boolean {
        var bubbleType = Bubble.NOT_ANGLE
        if (params.lastIsThis) {
            bubbleType = if (params.isLast)
                Bubble.END
            else
                Bubble.MIDDLE
        } else if (params.isLast) {
            bubbleType = Bubble.NOT_ANGLE
        } else if (!params.lastIsThis) {
            bubbleType = Bubble.START
        }
        bubbleLayout.background = ChatUiUtils.getMsgBubble(params.fromMe, bubbleType, false)
        return false
    }


    private fun setReplyMessageData(fromMe: Boolean) {
        val reMsg = currentMessage.replyMessage
        // Hidden first so a row reused from a message that had a reply does not keep showing it.
        replyMessageLyt.visibility = View.GONE
        if (reMsg != null) {
            replyMessageLyt.visibility = View.VISIBLE
            // Captured so the coroutine can tell whether this view still shows the same message
            // when the lookups finish.
            val boundMessage = currentMessage
            // The local message and the author account are looked up on the IO dispatcher. The
            // views are touched only after switching back to Main.
            CoroutineScope(Dispatchers.IO).launch {
                val message =
                    getChatKit(NCPCore.instance).message.getLocalMessage(boundMessage.channelId!!, reMsg.id.toLong())
                var author: AccountObject? = null
                reMsg.author?.let {
                    author = getAccount(application = NCPCore.instance).getAccountByIdSync(it)
                }

                withContext(Dispatchers.Main) {
                    // The identity check drops the result if the view was rebound to another
                    // message during the lookups, for example when the row was recycled while
                    // scrolling.
                    if (currentMessage !== boundMessage) return@withContext
                    (message?.fullText ?: reMsg.body
                    ?: context.getString(R.string.message)).also { replyMessageText.text = it }
                    (author?.displayName ?: context.getString(R.string.user)).also { replyMessageName.text = it }

                    var url: Any? = null
                    // IMAGE and VIDEO use the local thumbnail or their own placeholder. GIF also
                    // tries the external thumbnail before the placeholder. Every other type hides
                    // the thumbnail.
                    when (reMsg.type) {
                        PublicMessage.MessageType.IMAGE                       -> {
                            replyMessageImage.visibility = View.VISIBLE
                            url = message?.localThumbUrl ?: R.drawable.placeholder
                        }
                        PublicMessage.MessageType.VIDEO                       -> {            // Video
                            replyMessageImage.visibility = View.VISIBLE
                            url = message?.localThumbUrl ?: R.drawable.video_placeholder
                        }
                        PublicMessage.MessageType.GIF -> {                                 // GIF
                            replyMessageImage.visibility = View.VISIBLE
                            url = message?.localThumbUrl ?: reMsg.media?.gif?.externalThumbUrl ?: R.drawable.placeholder
                        }
                        else -> replyMessageImage.visibility = View.GONE
                    }
                    GlideApp.with(activity).load(url).placeholder(R.drawable.placeholder).centerCrop().into(replyMessageImage)
                }
            }
            // Set right away, before the background lookups finish, so the name colour matches the
            // bubble side even while the text is loading.
            replyMessageName.setTextColor(getColor(if (fromMe) "key_outMsgReply" else "key_incMsgReply"))
            // Image, video and location messages get a fixed 250dp reply width with no weight.
            if (currentMessage.type == PublicMessage.MessageType.IMAGE || currentMessage.type == PublicMessage.MessageType.VIDEO || currentMessage.type == PublicMessage.MessageType.LOCATION) {
                val mLp = ViewUtils.linearParams(dp(250f), -2, 0f)
                replyMessageLyt.layoutParams = mLp
            }
            replyMessageLyt.visibility = View.VISIBLE
            // Reports the replied-to message id so the delegate can act on that message.
            replyMessageLyt.setOnClickListener {
                delegate?.onReplyClick(reMsg.id.toLong())
            }
        }
    }

    /**
     * Shows at most three reaction symbols and sums the counts across every entry. For example,
     * entries a×2, b×1, c×1, d×1 give "abc 5", while a single entry with count 1 gives just "a".
     */
    private fun setReactions() {
        val reactions = currentMessage.reactions
        val size = reactions?.size ?: 0
        if (size > 0) {
            var reacts = ""
            var count = 0
            for (s in 0 until size) {
                val rCount = reactions!![s]
                count += rCount.count
                if (s < 3)
                    reacts = "$reacts${rCount.reaction}"
            }
            if (count > 1) reacts = "$reacts $count"

            reactionTv.text = reacts
            hidedReactTv.text = reacts
            reactionTv.visibility = View.VISIBLE
            // With reactions, the hidden copy stays INVISIBLE so it still widens the bubble. With
            // none, both views are GONE and take no space.
            hidedReactTv.visibility = View.INVISIBLE
        } else {
            reactionTv.text = ""
            hidedReactTv.text = ""
            reactionTv.visibility = View.GONE
            hidedReactTv.visibility = View.GONE
        }
    }

}
