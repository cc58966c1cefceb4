/*
 * Marks every listed message of one channel as deleted in the local database and announces each
 * changed message as an update, as a function that a database runner invokes with the open
 * database.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class DeleteMessagesAction(
    private val messageIds: Array<String>,
    private val channelId: String,
    private val controller: MessageController):
(SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        // Ids with no stored row are skipped, while a non-numeric id throws from toLong and leaves
        // earlier ids already updated.
        messageIds.forEach { messageId ->
            MessageObject.findByChannelId(database, channelId, messageId.toLong())?.also { message ->
                message
                    .apply {
                        this.state = PublicMessage.MessageState.DELETED
                        this.update(database)
                    }
                    .also { it ->
                        controller.core.chatKit.messageUpdates.accept(NotifyObject(NotifyType.Update, it))
                    }
            }
        }
    }
}
