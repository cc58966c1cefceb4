/*
 * Applies the server's answer for one channel's bundle of sent messages to the local database. For
 * each successful item it loads the channel by the bundle key and the message by localId. It then
 * replaces the message id and createdAt with the server values, advances the channel's pointers,
 * saves both rows and emits an Update notification. Each key of the errors map is then treated as
 * a localId whose message is set to ERROR. The shared channel reference is left holding the last
 * channel loaded, so the caller can use it after this callback returns.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.jvm.internal.Ref
import nexus.chat.methods.message.BundleMessageStruct
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class SendMessageBundleResultAction(
        private val response: BundleMessageStruct.Response,
        private val bundle: Map.Entry<String, ArrayList<BundleMessageStruct.SendMessage>>,
        private val channel: Ref.ObjectRef<ChannelObject?>,
        private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {

    override fun invoke(db: SQLiteDatabase): Unit? {
        response.responses?.let {
            it.forEach { item ->
                try {
                    ChannelObject.findByChannelId(db, this.bundle.key)?.let { it ->
                        this.channel.element = it
                        MessageObject.findBy(db, item.localId)?.let { message ->
                            message.createdAt = item.createdAt.toLong()
                            val messageId = item.id.toLong()
                            // The sent message was the channel's last one: move the pointer to its server id
                            if (it.lastMessageId != null && it.lastMessageId == message.messageId) {
                                it.lastMessageId = messageId
                            } else {
                                // Otherwise the pointer only moves forward. With lastMessageId 40
                                // and server id 42 it becomes 42, while 45 stays. A null pointer
                                // counts as 0.
                                if ((it.lastMessageId ?: 0L) < messageId) {
                                    // When the after pointer was tracking the last message, it
                                    // moves along with it. This check must run before
                                    // lastMessageId is overwritten.
                                    if (it.afterGetMessageId != null && it.lastMessageId == it.afterGetMessageId) {
                                        it.afterGetMessageId = messageId
                                    }
                                    it.lastMessageId = messageId
                                }
                            }
                            message.messageId = messageId
                            // A direct-message channel gets status NEW; any other channel gets
                            // DELIVERED.
                            if (it.isDirectMessage) {
                                message.status = PublicMessage.MessageStatus.NEW
                            } else {
                                message.status = PublicMessage.MessageStatus.DELIVERED
                            }
                            // The own read and delivered pointers rise together, and only when the
                            // new id is larger. A null pointer counts as 0.
                            if ((it.myLastReadMessageId ?: 0L) < messageId) {
                                it.myLastReadMessageId = messageId
                                it.myLastDeliveredMessageId = messageId
                            }
                            // updatedAt is only ever raised, never lowered, by a sent message's
                            // creation time.
                            if (it.updatedAt < item.createdAt) {
                                it.updatedAt = item.createdAt.toLong()
                            }
                            message.update(db)
                            it.update(db)
                            messageController.core.getChatKit().messageUpdates.accept(NotifyObject(type = NotifyType.Update, value = message))
                        }
                    }
                } catch (ex: Exception) {
                    Logger.log("sendMessageBundle", ex)
                }
            }
        }

        // The value of this let is the return value: Unit when an errors map is present, null when
        // it is absent. Each key is used as a local message id.
        return response.errors?.let { it ->
            it.keys.forEach {
                ChannelObject.findByChannelId(db, this.bundle.key)?.let { channelObject ->
                    this.channel.element = channelObject
                    MessageObject.findBy(db, it)?.let {  message ->
                        message.status = PublicMessage.MessageStatus.ERROR
                        message.update(db)
                        messageController.core.getChatKit().messageUpdates.accept(NotifyObject(type = NotifyType.Update, value = message))
                    }
                }
            }
        }
    }
}
