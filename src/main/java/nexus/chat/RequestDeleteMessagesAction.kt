/*
 * Sets the state of each listed message in one channel to deleted in the local database, saves
 * each row, and pushes an update notification for it, as a function that a database runner
 * invokes.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class RequestDeleteMessagesAction(
    private val messageIds: Array<String>,
    private val channelId:  String,
    private val controller: MessageController):
(SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        // An id with no row in this channel is skipped silently, and a non-numeric id throws from
        // toLong after earlier ids are saved.
        messageIds.forEach { messageId ->
            MessageObject.findByChannelId(database, channelId, messageId.toLong())?.also { message ->
                message
                .apply {
                    this.state = PublicMessage.MessageState.DELETED
                    this.update(database)
                }
                .also { message ->
                    controller.core.chatKit.messageUpdates.accept(NotifyObject(NotifyType.Update, message))
                }
            }
        }
    }
}
