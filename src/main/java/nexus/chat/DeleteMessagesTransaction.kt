/*
 * Given a database, marks each listed message of one channel as DELETED and publishes an Update
 * notification for it. The row is kept rather than removed.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class DeleteMessagesTransaction(private val messageIds: Array<out String>, private val channelId: String, private val controller: MessageController) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        messageIds.forEach {
            // Each id must parse as a Long, or toLong throws and the remaining ids are not
            // processed. An id with no matching message is skipped, and a duplicate id is updated
            // and notified twice.
            val message = MessageObject.findByChannelId(database, channelId, it.toLong())
            if (message != null) {
                message.state = PublicMessage.MessageState.DELETED
                message.update(database)
                controller.core.getChatKit().messageUpdates.accept(NotifyObject(NotifyType.Update, message))
            }
        }
    }
}
