/*
 * Builds an unsent location message for one local channel and saves it, as a callback that is
 * handed the open database. The channel that was found is stored in the shared `channel` holder,
 * so the caller can read it after `invoke` returns. The message row is inserted first, then the
 * channel row is updated, and only after both writes does a Create notification go to
 * `messageUpdates`. Exceptions are logged and return Unit, so null means only that the channel was
 * not found.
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

internal class AddLocationMessageAction(
    private val localChannelId: String,
    private val channel: Ref.ObjectRef<ChannelObject?>,
    private val currentAccount: Account,
    private val lng: Double,
    private val lat: Double,
    private val address: String,
    private val entities: ArrayList<PublicMessage.Entity>?,
    private val replyMessageId: Long?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {
    // Returns null when the channel is not found
    override fun invoke(database: SQLiteDatabase): Unit? {
        return try {
            // A null result from `findBy` skips the whole block, so `invoke` returns null.
            ChannelObject.findBy(database, localChannelId)?.let {
                channel.element = it
                // These in-memory changes reach the database only through `update` further down.
                it.isActive = true
                val messageId = it.generateNewMessageId()
                val message = MessageObject(UUID.randomUUID().toString())
                message.messageId = messageId
                message.channelId = it.channelId
                message.localChannelId = localChannelId
                message.ownerId = currentAccount.accountId
                message.createdAt = System.currentTimeMillis()
                message.type = PublicMessage.MessageType.LOCATION
                message.mediaObject = PublicMessage.MessageMedia(
                    location = PublicMessage.MessageMedia.MediaLocation(lng, lat, address)
                )
                message.status = PublicMessage.MessageStatus.UNSENT
                message.attachStatus = MessageObject.AttachStatus.SUCCESS
                // A null `entities` list leaves the message with null entities rather than an
                // empty array.
                message.entities = entities?.toTypedArray<PublicMessage.Entity>()
                // If the replied-to message isn't stored locally, the message is saved without a
                // reply. A stored reply with a null channelId (a DM not yet created) gets "".
                replyMessageId?.let { replyId ->
                    MessageObject.findByLocalChannelId(database, localChannelId, replyId)?.let { replyMessage ->
                        message.replyMessage = PublicMessage(
                            replyId.toString(),
                            replyMessage.channelId ?: "",
                            null,
                            replyMessage.ownerId,
                            replyMessage.type,
                            replyMessage.body,
                            null,
                            null,
                            null,
                            null,
                            replyMessage.mediaObject,
                            replyMessage.createdAt.toDouble(),
                            null,
                            null,
                            null
                        )
                    }
                }
                it.updatedAt = System.currentTimeMillis()
                // A null `lastMessageId` counts as 0 here, so the first message of a channel
                // always moves it forward.
                val lastMessageId = it.lastMessageId ?: 0L
                if (lastMessageId < messageId) {
                    // `afterGetMessageId` follows only when it equalled the old `lastMessageId`.
                    // Example: last 41, after 41, new 42 gives 42 and 42, while after 30 stays 30.
                    // The check uses the nullable field, so a null last never matches a non-null
                    // after.
                    if (it.afterGetMessageId != null && it.lastMessageId == it.afterGetMessageId) {
                        it.afterGetMessageId = messageId
                    }
                    it.lastMessageId = messageId
                }
                // If the insert throws, the channel is not updated and no notification is sent,
                // but `channel.element` and the in-memory flags are already changed.
                message.insert(database)
                it.update(database)
                messageController.core.chatKit.messageUpdates.accept(NotifyObject(NotifyType.Create, message))
            }
        } catch (ex: Exception) {
            // Failures return Unit, just as success does.
            Logger.log("addLocationMessage", ex)
            Unit
        }
    }
}
