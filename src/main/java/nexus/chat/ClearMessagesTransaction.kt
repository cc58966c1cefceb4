/*
 * Clears a channel's stored messages: if the channel is found locally, its messages are deleted,
 * the channel is updated and saved, and listeners and unread counts are refreshed; the waiting
 * coroutine then resumes.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * Once the server has cleared the channel, its stored messages go too and listeners are told; the
 * caller resumes with true.
 */
internal class ClearMessagesTransaction(
    private val channelId: String,
    private val controller: MessageController,
    private val obs: CancellableContinuation<Boolean>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        ChannelObject.findByChannelId(database, channelId)?.let { channel ->
            MessageObject.deleteAll(database, channelId)
            // Passes the last message id, or 0 when the channel has none, before the channel is
            // written back.
            channel.channelCleared(channel.lastMessageId ?: 0L)
            channel.update(database)
            getChatKit(controller.core).messagesCleared.accept(channel)
            getChatKit(controller.core).channelUpdates.accept(NotifyObject(NotifyType.Update, channel))
            // Runs after the deletion, so the recount sees the emptied channel.
            controller.calculateUnreadMessages()
        }
        // Resumes with true even when no channel was found.
        obs.resume(true)
    }
}
