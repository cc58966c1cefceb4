/*
 * Database job that gives one message, found by localMessageId, a new attachment status. When the
 * status changes it writes the row and sends an Update notification on the chat kit's
 * messageUpdates stream.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.MessageObject
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class UpdateMessageAttachStatusAction(
        private val localMessageId: String,
        private val status: MessageObject.AttachStatus,
        private val controller: MessageController
) : (SQLiteDatabase) -> Unit? {
    /**
     * Any exception is logged and not rethrown, so the database job never fails outward.
     */
    override fun invoke(db: SQLiteDatabase): Unit? = try {
        MessageObject.findBy(db, localMessageId)
                ?.let { message ->
                    if (message.attachStatus != status) {
                        message.attachStatus = status
                        message.update(db)
                        controller.core.getChatKit().messageUpdates.accept(NotifyObject(NotifyType.Update, message))
                    }
                }
    } catch (tr: Exception) {
        Logger.log("updateMessageAttachStatus", tr)
    }
}
