package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

// Stores the last seen message id on the channel when it does not go backwards and notifies listeners.
// Returns null when the channel is not found.
internal class ChannelUpdateDatabaseAction(private val channelId: String, private val lastSeen: String, private val controller: ChannelController) : (SQLiteDatabase) -> Unit? {

    override fun invoke(database: SQLiteDatabase): Unit? {
        return try {
            ChannelObject.findByChannelId(database, channelId)?.let { channel ->
                when {
                    (channel.sendLastSeenMessageId ?: 0L) <= lastSeen.toLong() -> {
                        // A missing stored id counts as 0, and equal ids still write and notify.
                        // E.g. stored 40: "40" updates, "39" is skipped.
                        channel.sendLastSeenMessageId = lastSeen.toLong()
                        channel.update(database)
                        getChatKit(controller.core)
                            .channelUpdates
                            .accept(NotifyObject(NotifyType.Update, channel))
                    }
                }
                // Any found channel gives Unit, even when skipped.
                Unit
            }
        } catch (ex: Exception) {
            // A non-numeric lastSeen also lands here and returns Unit, not null.
            Logger.log("requestChannelUpdate", ex)
            Unit
        }
    }
}
