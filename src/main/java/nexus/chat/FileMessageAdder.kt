/*
 * Creates a file message from the current account, with optional caption text and entities, and
 * stores it as unsent inside a database callback. Invoking the class loads the channel by
 * localChannelId and builds a MessageObject keyed by a random UUID. It records the local file and
 * thumbnail names, sets the attachment status from the file's fileId and attaches a quoted reply
 * when one is found. It then advances the channel markers, inserts the message, updates the
 * channel and emits a Create notification. The loaded channel is handed back through the shared
 * channel holder.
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

internal class FileMessageAdder(
    private val localChannelId: String,
    private val channel: Ref.ObjectRef<ChannelObject>,
    private val currentAccount: Account,
    private val text: String?,
    private val file: PublicMessage.MessageMedia.MediaFile,
    private val fileUrl: String,
    private val thumbUrl: String?,
    private val entities: ArrayList<PublicMessage.Entity>?,
    private val replyMessageId: Long?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {
    /**
     * Null means no channel row matched; exceptions are logged and Unit is returned as on success.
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
                message.type = PublicMessage.MessageType.FILE
                message.body = text
                message.mediaObject = PublicMessage.MessageMedia(file)
                // Only the last path segment is kept, so a fileUrl ending in /docs/report.pdf
                // stores report.pdf.
                message.localFileId = File(fileUrl).name
                message.localThumbId = thumbUrl?.let { File(it).name }
                message.status = PublicMessage.MessageStatus.UNSENT
                // TextUtils.isEmpty treats null and zero-length alike, so a file without a fileId
                // is marked NONE and one with a fileId is marked SUCCESS.
                message.attachStatus =
                    if (TextUtils.isEmpty(file.fileId)) MessageObject.AttachStatus.NONE else MessageObject.AttachStatus.SUCCESS
                message.entities = entities?.toTypedArray()
                var reply: MessageObject? = null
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
                    // A null afterGetMessageId is left null, and a marker that points at a message
                    // older than lastMessageId stays where it is.
                    if (channel.afterGetMessageId != null && channel.lastMessageId == channel.afterGetMessageId) {
                        channel.afterGetMessageId = messageId
                    }
                    channel.lastMessageId = messageId
                }
                // The message row is inserted before the channel update, and the notification
                // follows both.
                message.insert(database)
                channel.update(database)
                getChatKit(messageController.core).messageUpdates.accept(NotifyObject(NotifyType.Create, message))
            } else {
                return null
            }
        } catch (e: Exception) {
            Logger.log("addFileMessage", e)
        }
        return Unit
    }
}
