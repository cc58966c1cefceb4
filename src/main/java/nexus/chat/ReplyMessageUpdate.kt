/*
 * Database callback that attaches the given reply to a stored message, saves it and publishes an
 * Update notification.
 */
package nexus.chat

import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import com.bloomberg.selekt.android.SQLiteDatabase

internal class ReplyMessageUpdate(private val channelId: String, private val parentMessageId: String, private val reply: PublicMessage, private val messageController: MessageController) : (SQLiteDatabase) -> Unit? {

    override fun invoke(database: SQLiteDatabase): Unit? {
        // parentMessageId must parse as a Long, or toLong throws. When no row matches, nothing is
        // written or published and null is returned.
        return MessageObject.findByChannelId(database, channelId, parentMessageId.toLong())?.let {
            it.replyMessage = reply
            it.update(database)
            messageController.core.chatKit.messageUpdates.accept(NotifyObject(NotifyType.Update, it))
        }
    }
}
