/*
 * Records a map thumbnail on a stored message by saving only the file name of thumbUrl as
 * localThumbId. It then writes the row and publishes an Update notification.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import java.io.File
import nexus.chat.models.MessageObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class SaveMapThumbnailAction(
    private val localMessageId: String,
    private val thumbUrl: String,
    private val controller: MessageController
) : (SQLiteDatabase) -> Unit? {
    override fun invoke(db: SQLiteDatabase): Unit? {
        val messageObject = MessageObject.findBy(db, localMessageId)

        // Returns null and sends no notification when no message matches localMessageId.
        return messageObject?.let {
            // Only the last path segment is kept, for example "/cache/maps/abc.png" becomes
            // "abc.png".
            it.localThumbId = File(thumbUrl).name
            it.update(db)
            controller.core.chatKit.messageUpdates.accept(
                NotifyObject(
                    NotifyType.Update,
                    messageObject
                )
            )
            Unit
        }
    }
}
