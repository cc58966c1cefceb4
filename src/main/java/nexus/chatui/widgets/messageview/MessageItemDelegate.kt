/*
 * Declares the callbacks that message views raise for taps, mentions, attachments, replies, seen
 * acknowledgements, map creation, sent actions, calls and emoji.
 */
package nexus.chatui.widgets.messageview

import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage

interface MessageItemDelegate {

    fun onAvatarClick(message: MessageObject?)

    fun onBubbleClick(message: MessageObject, longPress : Boolean, adapterPosition: Int, selectedPosition : Int) : Boolean

    fun onMentionClick(message: MessageObject, mention : PublicMessage.Entity)

    fun onAttachmentClick(attachment: MessageObject, adapterPosition: Int)

    fun onReplyClick(messageId: Long)

    /**
     * EmptyView calls this only for messages whose status ranks below SEEN.
     */
    fun needSendSeenAck(message: MessageObject?)

    fun onCreateMap(localMessageId: String, location: PublicMessage.MessageMedia.MediaLocation)

    fun onSendAction(message: MessageObject)

    fun onCallClick(message: MessageObject)

    fun onEmojiClick(message: MessageObject)
}
