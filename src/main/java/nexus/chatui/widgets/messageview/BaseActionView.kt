/*
 * Shows a service message as one line of text that actionText builds from the message and its
 * owner. bind must run before any long press, since the listener reads currentMessage. setDelegate
 * should come before bind so that the seen acknowledgement can be sent. A long press is passed to
 * the delegate as a bubble click.
 */
package nexus.chatui.widgets.messageview

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chat.extentions.getSystemSender
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.MessageObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.methods.publicmethods.PublicMessage.MessageType

/**
 * A service message (members, roles, title, photo, pins, deleted messages) as a centred line of
 * text: who did it and what was done.
 */
class BaseActionView(context: Context) : FrameLayout(context) {

    /**
     * bind sets this, and the long-press listener reads it.
     */
    lateinit var currentMessage: MessageObject
        private set

    /**
     * The day the message belongs to, for the date label above it.
     */
    var customDate: Long = 0
        private set

    private var delegate: MessageItemDelegate? = null
    private var adapterPosition = 0
    private val textView = TextView(context)

    init {
        val p5 = Theme.dp(5f)
        setPadding(Theme.dp(40f), p5, Theme.dp(40f), p5)
        textView.gravity = Gravity.CENTER
        textView.typeface = Theme.font_2
        // The text is two sizes smaller than the message text size from ChatUiUtils.
        textView.textSize = ChatUiUtils.getMsgTextSize() - 2f
        textView.setTextColor(Theme.getColor("key_rowTextBlack"))
        textView.setPadding(Theme.dp(10f), Theme.dp(3f), Theme.dp(10f), Theme.dp(3f))
        textView.background = ViewUtils.getRect(Theme.getColor("key_dividerGrey"), Theme.dp(12f))
        addView(textView, ViewUtils.frameWrapWrap(Gravity.CENTER))
        textView.setOnLongClickListener {
            // The adapter position from the last bind is passed for both position arguments.
            delegate?.onBubbleClick(currentMessage, true, adapterPosition, adapterPosition)
            true
        }
    }

    fun setDelegate(delegate: MessageItemDelegate) {
        this.delegate = delegate
    }

    fun bind(message: MessageObject, owner: ChannelMemberObject, channelType: String, adapterPosition: Int) {
        currentMessage = message
        // bind takes customDate from createdAt each time.
        customDate = message.createdAt
        this.adapterPosition = adapterPosition
        textView.text = actionText(message, owner, channelType)
        // Like any message, a service message is acknowledged as seen once shown.
        if (message.status.ordinal < PublicMessage.MessageStatus.SEEN.ordinal) delegate?.needSendSeenAck(message)
    }

    private fun actionText(message: MessageObject, owner: ChannelMemberObject, channelType: String): String {
        // A message in state 2 shows the deleted text, whatever its type.
        if (message.state == 2) return context.getString(R.string.action_msg_deleted)
        val body = message.body
        // Messages from the system sender, or of type SYSTEM or NONE, show their body as it is,
        // with no sender name, or a generic system label when the body is null.
        if (message.ownerId == MessageObject.getSystemSender() || message.type == MessageType.SYSTEM || message.type == MessageType.NONE)
            return body ?: context.getString(R.string.system)
        // Only the exact type string "Broadcast" picks the channel wording for title and image
        // changes; any other string picks the group wording.
        val channel = channelType == "Broadcast"
        val action = when (message.type) {
            MessageType.ROLES_ADD -> R.string.action_create_role
            MessageType.ROLES_REMOVE -> R.string.action_remove_role
            MessageType.ROLES_UPDATE -> R.string.action_change_role
            MessageType.RECIPIENTS_ADD -> R.string.action_user_added
            MessageType.RECIPIENTS_REMOVE -> R.string.action_user_removed
            MessageType.CHANNEL_TITLE_CHANGE -> if (channel) R.string.action_channel_title else R.string.action_group_title
            MessageType.CHANNEL_ICON_CHANGE -> if (channel) R.string.action_channel_image else R.string.action_group_image
            MessageType.CHANNEL_PINNED_MESSAGE -> R.string.action_pinned
            MessageType.RECIPIENTS_BLACKLISTED -> R.string.action_blacklist
            MessageType.RECIPIENTS_WHITELISTED -> R.string.action_whitelist
            MessageType.RECIPIENTS_CHANGE_ROLE -> R.string.action_user_role
            MessageType.CHANNEL_CHANGE_DESCRIPTION -> R.string.action_description
            MessageType.CALL -> R.string.call
            else -> null
        }
        // The owner's display name is used, or a generic user label when it is null.
        val name = owner.account.displayName ?: context.getString(R.string.user)
        // A mapped type reads as the name followed by the action text. Any other type reads as
        // "Ann: hello", or as "Ann: " when there is no body.
        return if (action == null) "$name: ${body ?: ""}" else "$name ${context.getString(action)}"
    }
}
