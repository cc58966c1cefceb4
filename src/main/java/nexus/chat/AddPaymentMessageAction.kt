/*
 * Builds an unsent payment message in the direct-message channel for `toAccount`, as a database
 * callback. The note becomes the body and the wallet data becomes the media. The caller's
 * `updatedAt` is kept on the message. The found channel goes into the shared `channel` holder. The
 * message insert, the channel update and the Create notification run in that order. Exceptions are
 * logged and return Unit, so null means only that no DM channel exists.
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

internal class AddPaymentMessageAction(
    private val toAccount: String,
    private val channel: Ref.ObjectRef<ChannelObject?>,
    private val note: String,
    private val currentAccount: Account,
    private val updatedAt: Double?,
    private val walletMedia: PublicMessage.MessageMedia.MediaWallet,
    private val replyMessageId: Long?,
    private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {
    // Returns null when no direct-message channel exists for the account
    override fun invoke(database: SQLiteDatabase): Unit? {
        return try {
            // The channel is looked up by account rather than by local id, and a missing DM skips
            // everything.
            ChannelObject.findDM(database, toAccount)?.let {
                channel.element = it
                it.isActive = true
                val messageId = it.generateNewMessageId()
                val message = MessageObject(UUID.randomUUID().toString())
                message.body = note
                message.messageId = messageId
                message.channelId = it.channelId
                // The local channel id comes from the found channel, and the reply lookup below
                // uses the same id.
                message.localChannelId = it.id
                message.ownerId = currentAccount.accountId
                message.createdAt = System.currentTimeMillis()
                // The double is cut toward zero: 1700.9 becomes 1700. A null `updatedAt` becomes
                // 0.
                message.updatedAt = updatedAt?.toLong() ?: 0L
                message.type = PublicMessage.MessageType.PAYMENT
                message.mediaObject = PublicMessage.MessageMedia(wallet = walletMedia)
                message.status = PublicMessage.MessageStatus.UNSENT
                message.attachStatus = MessageObject.AttachStatus.SUCCESS
                // A reply not stored in this channel is left off. A stored reply with a null
                // channelId gets "".
                replyMessageId?.let { replyId ->
                    MessageObject.findByLocalChannelId(database, it.id, replyId)?.let { replyMessage ->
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
                // Same rule as the other actions: 0 stands in for a null last id, and
                // `afterGetMessageId` moves only if it matched the old last id.
                val lastMessageId = it.lastMessageId ?: 0L
                if (lastMessageId < messageId) {
                    if (it.afterGetMessageId != null && it.lastMessageId == it.afterGetMessageId) {
                        it.afterGetMessageId = messageId
                    }
                    it.lastMessageId = messageId
                }
                // The insert comes before the channel update, so a failed insert leaves the
                // channel row untouched.
                message.insert(database)
                it.update(database)
                messageController.core.chatKit.messageUpdates.accept(NotifyObject(NotifyType.Create, message))
            }
        } catch (ex: Exception) {
            // The log tag is the only sign of failure to the caller.
            Logger.log("addPaymentMessage", ex)
            Unit
        }
    }
}
