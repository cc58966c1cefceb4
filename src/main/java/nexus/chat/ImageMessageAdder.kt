/*
 * Creates an image message from the current account, with optional caption and entities, and
 * stores it as unsent inside a database callback. Invoking the class loads the channel by
 * localChannelId and builds a MessageObject keyed by a random UUID. It records the local image and
 * thumbnail file names, sets the attachment status from the image's fileId, attaches a quoted
 * reply when one is found and advances the channel markers. It then inserts the message, updates
 * the channel, emits a Create notification and starts autoDownloadMedia. The loaded channel is put
 * into the shared holder for the caller.
 */
package nexus.chat

import android.text.TextUtils
import com.bloomberg.selekt.android.SQLiteDatabase
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.kit.Account
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ImageMessageAdder(
    private val localChannelId: String,
    private val channel: Ref.ObjectRef<ChannelObject>,
    private val currentAccount: Account,
    private val text: String?,
    private val image: PublicMessage.MessageMedia.MediaImage,
    private val imageUrl: String,
    private val thumbUrl: String?,
    private val entities: ArrayList<PublicMessage.Entity>?,
    private val replyMessageId: Long?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {
    /**
     * Null means no channel matched localChannelId; exceptions are logged and Unit is returned
     * anyway.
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
                message.type = PublicMessage.MessageType.IMAGE
                message.body = text
                message.mediaObject = PublicMessage.MessageMedia(image = image)
                message.localFileId = File(imageUrl).name
                message.localThumbId = thumbUrl?.let { File(it).name }
                message.status = PublicMessage.MessageStatus.UNSENT
                // An image with a null or empty fileId gets NONE, and any other fileId gets
                // SUCCESS.
                message.attachStatus =
                    if (TextUtils.isEmpty(image.fileId)) MessageObject.AttachStatus.NONE else MessageObject.AttachStatus.SUCCESS
                message.entities = entities?.toTypedArray()
                var reply: MessageObject? = null
                replyMessageId?.let {
                    // The reply is looked up by localChannelId and replyMessageId; when it is
                    // absent, no quoted reply is attached.
                    reply = MessageObject.findByLocalChannelId(database, localChannelId, it)
                }
                reply?.let {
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
                    // Example: with lastMessageId 10 and afterGetMessageId 10, a new id 11 sets
                    // both to 11; an afterGetMessageId of 7 stays 7.
                    if (channel.afterGetMessageId != null && channel.lastMessageId == channel.afterGetMessageId) {
                        channel.afterGetMessageId = messageId
                    }
                    channel.lastMessageId = messageId
                }
                message.insert(database)
                channel.update(database)
                getChatKit(messageController.core).messageUpdates.accept(NotifyObject(NotifyType.Create, message))
                // Called last, after the message row exists and subscribers have been told about
                // it.
                messageController.autoDownloadMedia(message, false)
            } else {
                return null
            }
        } catch (e: Exception) {
            Logger.log("addImageMessage", e)
        }
        return Unit
    }
}
