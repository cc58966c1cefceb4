/*
 * Creates a contact-card message from the current account inside a database callback and stores it
 * as unsent. Invoking the class loads the channel by localChannelId and fills a new MessageObject
 * keyed by a random UUID. It attaches a quoted copy of the replied message when one is found and
 * advances the channel's markers. It then inserts the message, updates the channel and emits a
 * Create notification. The loaded channel is also put into the shared channel holder so the caller
 * can read it afterwards.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import java.util.UUID
import kotlin.jvm.internal.Ref
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.kit.Account
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ContactMessageAdder(
    private val localChannelId: String,
    private val channel: Ref.ObjectRef<ChannelObject>,
    private val currentAccount: Account,
    private val contact: PublicMessage.MessageMedia.MediaContact,
    private val replyMessageId: Long?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {
    /**
     * Returns null only when no channel matches; a thrown exception is logged and still returns
     * Unit.
     */
    override fun invoke(database: SQLiteDatabase): Unit? {
        try {
            val channel = ChannelObject.findBy(database, localChannelId)
            if (channel != null) {
                channel.isActive = true
                this.channel.element = channel
                val messageId = channel.generateNewMessageId()
                val message = MessageObject(UUID.randomUUID().toString())
                message.messageId = messageId
                message.channelId = channel.channelId
                message.localChannelId = localChannelId
                message.ownerId = currentAccount.accountId
                message.createdAt = System.currentTimeMillis()
                message.type = PublicMessage.MessageType.CONTACT
                message.mediaObject = PublicMessage.MessageMedia(contact = contact)
                message.status = PublicMessage.MessageStatus.UNSENT
                message.attachStatus = MessageObject.AttachStatus.SUCCESS
                var reply: MessageObject? = null
                // An unknown replyMessageId leaves reply null, so the message simply carries no
                // quoted reply.
                replyMessageId?.let {
                    reply = MessageObject.findByLocalChannelId(database, localChannelId, it)
                }
                reply?.let {
                    // A reply row with a null channelId (a DM not yet created) gets "".
                    message.replyMessage = PublicMessage(
                        replyMessageId.toString(),
                        it.channelId ?: "",
                        null,
                        it.ownerId,
                        it.type,
                        it.body,
                        media = it.mediaObject,
                        createdAt = it.createdAt.toDouble()
                    )
                }
                channel.updatedAt = System.currentTimeMillis()
                // Move the paging marker along when it pointed at the last message
                if ((channel.lastMessageId ?: 0L) < messageId) {
                    // Example: with lastMessageId 10, afterGetMessageId 10 and new id 11, both
                    // move to 11; with afterGetMessageId 7, only lastMessageId becomes 11.
                    if (channel.afterGetMessageId != null && channel.lastMessageId == channel.afterGetMessageId) {
                        channel.afterGetMessageId = messageId
                    }
                    channel.lastMessageId = messageId
                }
                message.insert(database)
                channel.update(database)
                // Sent only after both writes returned without throwing.
                getChatKit(messageController.core).messageUpdates.accept(NotifyObject(NotifyType.Create, message))
                // Contact data is filled in afterwards, and only when the contact carries no
                // accountId.
                if (contact.accountId == null) {
                    messageController.fillContactData(message)
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            Logger.log("addContactMessage", e)
        }
        return Unit
    }
}
