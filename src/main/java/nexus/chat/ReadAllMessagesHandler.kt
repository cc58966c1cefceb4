/*
 * Runs against the database to mark every message of one channel as read, but only when that
 * channel has unread messages. It then resets the unread count, saves the channel and notifies
 * listeners. It returns null when no channel matches the id, and Unit otherwise.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ReadAllMessagesHandler(
    private val channelId: String,
    private val controller: ChannelController
) : (SQLiteDatabase) -> Unit? {

    override fun invoke(db: SQLiteDatabase) = ChannelObject.findByChannelId(db, channelId)?.let { channelObj ->
        if (channelObj.unReadCount > 0) {
            MessageObject.readAllMessages(db, channelId)

            // A missing lastMessageId becomes 0, which skips the remote lastSeen update. The local
            // reset below still runs.
            val lastId = channelObj.lastMessageId ?: 0L
            if (lastId > 0L) {
                controller.core.getChatKit().channel.requestChannelUpdate(channelId, lastSeen = lastId.toString())
                    .subscribe({}, { err -> Logger.log("readAllMessages", err.message ?: "") })
            }
            channelObj.unReadCount = 0
            channelObj.update(db)
            controller.core.getChatKit().channelUpdates.accept(NotifyObject(NotifyType.Update, channelObj))
            controller.core.getChatKit().message.calculateUnreadMessages()
        }
    }
}
