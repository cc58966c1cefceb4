/*
 * Adds the same text or SMS message to each listed local channel, as a database callback. Each
 * channel runs in its own try, so a failure is logged and the loop moves on to the next id. The
 * shared `channel` holder is overwritten on each pass. For each channel, the message is inserted
 * and the channel updated, then a Create notification is sent and `updateLinkPreview` is called.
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

internal class AddTextMessageAction(
    private val localChannelIds: Array<String>,
    private val channel: Ref.ObjectRef<ChannelObject?>,
    private val currentAccount: Account,
    private val text: String,
    private val entities: ArrayList<PublicMessage.Entity>?,
    private val sms: PublicMessage.MessageMedia.MediaSMS?,
    private val linkPreview: MessageObject.LinkPreview?,
    private val replyMessageId: Long?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit {
    /**
     * An empty id array does nothing and leaves `channel` unchanged.
     */
    override fun invoke(database: SQLiteDatabase) {
        for (localChannelId in localChannelIds) {
            try {
                ChannelObject.findBy(database, localChannelId)?.let {
                    // After the loop, this holds the last channel that was found, even if a later
                    // step for it threw.
                    channel.element = it
                    it.isActive = true
                    // Each channel makes its own id, so the same text can get different message
                    // ids in different channels.
                    val messageId = it.generateNewMessageId()
                    val message = MessageObject(UUID.randomUUID().toString())
                    message.messageId = messageId
                    message.channelId = it.channelId
                    message.localChannelId = localChannelId
                    message.ownerId = currentAccount.accountId
                    message.body = text
                    message.createdAt = System.currentTimeMillis()
                    message.status = PublicMessage.MessageStatus.UNSENT
                    message.attachStatus = MessageObject.AttachStatus.SUCCESS
                    message.entities = entities?.toTypedArray<PublicMessage.Entity>()
                    // A non-null `sms` makes an SMS message with that media. Otherwise it is a
                    // plain TEXT message with no media.
                    if (sms != null) {
                        message.type = PublicMessage.MessageType.SMS
                        message.mediaObject = PublicMessage.MessageMedia(sms = sms)
                    } else {
                        message.type = PublicMessage.MessageType.TEXT
                    }
                    // The same LinkPreview reference is assigned to the message of every channel.
                    linkPreview?.let { link ->
                        message.linkPreview = link
                    }
                    // A reply missing from this channel is dropped silently. A stored reply with a
                    // null channelId (a DM not yet created) gets "".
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
                    // A null last id counts as 0. `afterGetMessageId` moves with `lastMessageId`
                    // only when the two were equal, for example 7 and 7 with a new id of 8 gives 8
                    // and 8.
                    val lastMessageId = it.lastMessageId ?: 0L
                    if (lastMessageId < messageId) {
                        if (it.afterGetMessageId != null && it.lastMessageId == it.afterGetMessageId) {
                            it.afterGetMessageId = messageId
                        }
                        it.lastMessageId = messageId
                    }
                    // The insert comes before the channel update. If either throws, there is no
                    // notification or link preview call for this channel.
                    message.insert(database)
                    it.update(database)
                    messageController.core.chatKit.messageUpdates.accept(NotifyObject(NotifyType.Create, message))
                    // Called only after the message is saved and announced.
                    messageController.updateLinkPreview(message)
                }
            } catch (ex: Exception) {
                // Only this channel is skipped, and the other ids are still processed.
                Logger.log("addTextMessage", ex)
            }
        }
    }
}
