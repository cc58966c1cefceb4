/*
 * Inserts one message into a channel that is already stored, if the message is not stored yet. An
 * unknown channel returns null and changes nothing; otherwise the result is Unit.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class MessageUpsertBlock(private val channelId: String, private val message: PublicMessage, private val controller: MessageController) : (SQLiteDatabase) -> Unit? {
    override fun invoke(database: SQLiteDatabase): Unit? {
        return ChannelObject.findByChannelId(database, channelId)?.let {
            // The message id is converted to Long for the lookup. A message already stored for
            // this channel is skipped, so a duplicate causes no write and no notice.
            if (MessageObject.findByChannelId(database, channelId, message.id.toLong()) == null) {
                val pair = controller.saveMessages(database, it, arrayOf(message), false)
                pair.first.update(database)
                // Notify only when the stored message became the channel's latest one
                if (pair.second.firstOrNull()?.value?.messageId == pair.first.lastMessageId) getChatKit(controller.core).channelUpdates.accept(NotifyObject(NotifyType.Update, pair.first))
            }
            Unit
        }
    }
}
