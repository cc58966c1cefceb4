/*
 * Serves as a database callback that reloads the given message by id, removes its link preview,
 * saves it and emits an Update notification. It returns null and changes nothing when the message
 * is no longer stored.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.MessageObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class UpdateLinkPreviewClearAction(
        private val message: MessageObject,
        private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {

    override fun invoke(db: SQLiteDatabase): Unit? {
        return MessageObject.findBy(db, message.id)?.let {
            it.linkPreview = null
            it.update(db)
            messageController.core.getChatKit().messageUpdates.accept(NotifyObject(type = NotifyType.Update, value = it))
        }
    }
}
