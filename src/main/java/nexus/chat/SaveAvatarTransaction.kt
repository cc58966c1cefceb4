/*
 * Database step that records a downloaded avatar file name on a stored channel: as the thumbnail
 * id when thumb is true, otherwise as the full image id. It saves the row and then publishes an
 * Update notification on channelUpdates. It returns Unit when the channel was found and null when
 * localChannelId matches none, in which case nothing is written or announced.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class SaveAvatarTransaction(
    private val localChannelId: String,
    private val thumb: Boolean,
    private val fileName: String,
    private val controller: ChannelController
) : Function1<SQLiteDatabase, Unit?> {
    override fun invoke(database: SQLiteDatabase): Unit? {
        val channelObj = ChannelObject.findBy(database, localChannelId)
        return if (channelObj != null) {
            if (thumb) {
                channelObj.localThumbId = fileName
            } else {
                channelObj.localFileId = fileName
            }
            channelObj.update(database)
            getChatKit(controller.core).channelUpdates.accept(
                NotifyObject(
                    NotifyType.Update,
                    channelObj
                )
            )
            Unit
        } else null
    }
}
