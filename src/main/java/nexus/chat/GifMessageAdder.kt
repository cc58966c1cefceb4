/*
 * Creates a GIF message from the current account, with optional caption and entities, and stores
 * it as unsent inside a database callback. Invoking the class loads the channel by localChannelId,
 * builds a MessageObject keyed by a random UUID and attaches a quoted reply when one is found. It
 * records the local file names, then fills the GIF media from either a ready MediaGif or a
 * GifObject. Finally it advances the channel markers, inserts the message, updates the channel and
 * emits a Create notification. The loaded channel is put into the shared holder for the caller.
 */
package nexus.chat

import android.text.TextUtils
import com.bloomberg.selekt.android.SQLiteDatabase
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import nexus.chat.models.ChannelObject
import nexus.chat.models.GifObject
import nexus.chat.models.MessageObject
import nexus.core.kit.Account
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class GifMessageAdder(
    private val localChannelId: String,
    private val channel: Ref.ObjectRef<ChannelObject>,
    private val currentAccount: Account,
    private val text: String?,
    private val entities: ArrayList<PublicMessage.Entity>?,
    private val replyMessageId: Long?,
    private val gifUrl: String?,
    private val thumbUrl: String?,
    private val gif: PublicMessage.MessageMedia.MediaGif?,
    private val gifObject: GifObject?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {
    /**
     * Returns null only when the channel lookup finds nothing; exceptions are logged and yield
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
                message.type = PublicMessage.MessageType.GIF
                message.body = text
                message.status = PublicMessage.MessageStatus.UNSENT
                // Starts as NONE and is raised to SUCCESS below, depending on which media source
                // is present.
                message.attachStatus = MessageObject.AttachStatus.NONE
                message.entities = entities?.toTypedArray()
                var reply: MessageObject? = null
                replyMessageId?.let {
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
                // Each local name is set only when its path is given, and only the file-name part
                // of the path is kept.
                gifUrl?.run {
                    message.localFileId = File(gifUrl).name
                }
                thumbUrl?.run {
                    message.localThumbId = File(thumbUrl).name
                }
                // A non-null gif wins: its block ends in an assignment, so run yields Unit and the
                // elvis branch is skipped. Only when gif is null is gifObject used. When both are
                // null, mediaObject stays unset and attachStatus stays NONE.
                gif?.run {
                    // A gif with an empty or null fileId leaves attachStatus at NONE.
                    if (!TextUtils.isEmpty(fileId)) {
                        message.attachStatus = MessageObject.AttachStatus.SUCCESS
                    }
                    message.mediaObject = PublicMessage.MessageMedia(gif = gif)
                } ?: gifObject?.run {
                    // Media built from a GifObject is always marked SUCCESS, and the GifObject's
                    // fields are copied into a new MediaGif.
                    message.attachStatus = MessageObject.AttachStatus.SUCCESS
                    message.mediaObject = PublicMessage.MessageMedia(
                        gif = PublicMessage.MessageMedia.MediaGif(
                            externalUrl = url,
                            externalGifUrl = gifUrl,
                            externalThumbUrl = previewUrl,
                            h = height,
                            w = width,
                            mimeType = mimeType,
                            size = size,
                            duration = duration,
                            hasAudio = hasAudio
                        )
                    )
                }
                channel.updatedAt = System.currentTimeMillis()
                // Move the paging marker along when it pointed at the last message
                if ((channel.lastMessageId ?: 0L) < messageId) {
                    // Example: with both markers at 10 and new id 11, both move to 11. A null
                    // lastMessageId counts as 0 and never equals a non-null marker.
                    if (channel.afterGetMessageId != null && channel.lastMessageId == channel.afterGetMessageId) {
                        channel.afterGetMessageId = messageId
                    }
                    channel.lastMessageId = messageId
                }
                message.insert(database)
                channel.update(database)
                getChatKit(messageController.core).messageUpdates.accept(NotifyObject(NotifyType.Create, message))
            } else {
                return null
            }
        } catch (e: Exception) {
            Logger.log("addGifMessage", e)
        }
        return Unit
    }
}
