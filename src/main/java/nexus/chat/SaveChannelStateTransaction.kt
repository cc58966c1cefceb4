/*
 * Database step that stores a channel's draft and last visible message id and clears its unread
 * flag. It writes the row and publishes an Update notification only if one of these actually
 * changed. It returns null when no channel matches localChannelId and Unit otherwise, including
 * when an exception is caught and logged, so callers cannot tell a failed write from a successful
 * one.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class SaveChannelStateTransaction(
    private val localChannelId: String,
    private val lastVisibleMessageId: Long?,
    private val draft: String?,
    private val controller: ChannelController
) : Function1<SQLiteDatabase, Unit?> {
    override fun invoke(database: SQLiteDatabase): Unit? {
        return try {
            val channelObj = ChannelObject.findBy(database, localChannelId)
            if (channelObj != null) {
                var update = false
                // Any non-null id marks the row dirty, even if it equals the stored value.
                if (lastVisibleMessageId != null) {
                    channelObj.lastVisibleMessageId = lastVisibleMessageId
                    update = true
                }
                // An existing draft is replaced by any different value, so "" clears a stored
                // "hi"; a missing draft is only set from a non-empty string, so "" leaves null as
                // null and writes nothing.
                if (draft != null) {
                    if (channelObj.draft != null) {
                        if (channelObj.draft != draft) {
                            channelObj.draft = draft
                            update = true
                        }
                    } else if (draft.isNotEmpty()) {
                        channelObj.draft = draft
                        update = true
                    }
                }
                // Saving state also marks the channel read, and that alone is enough to force a
                // write.
                if (channelObj.unread) {
                    channelObj.unread = false
                    update = true
                }
                if (update) {
                    channelObj.update(database)
                    getChatKit(controller.core).channelUpdates.accept(
                        NotifyObject(
                            NotifyType.Update,
                            channelObj
                        )
                    )
                }
                Unit
            } else null
        } catch (ex: Exception ) {
            Logger.log("saveChannelState", ex)
            Unit
        }
    }
}
