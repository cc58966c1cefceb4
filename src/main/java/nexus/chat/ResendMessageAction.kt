/*
 * Resends a stored message. It loads the row by localMessageId, marks it UNSENT, writes it back
 * and publishes an Update notification. It then calls sendOfflineMessages. It is used as a
 * function over an open SQLiteDatabase.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class ResendMessageAction(
    private val localMessageId: String,
    private val controller: MessageController
) : (SQLiteDatabase) -> Unit? {
    /**
     * Returns null when no row matches localMessageId. Returns Unit after a resend was triggered.
     */
    override fun invoke(db: SQLiteDatabase): Unit? {
        return try {
            val messageObject = MessageObject.findBy(db, localMessageId)
            messageObject?.let {
                it.status = PublicMessage.MessageStatus.UNSENT
                it.update(db)
                controller.core.chatKit.messageUpdates.accept(
                    NotifyObject(
                        NotifyType.Update,
                        it
                    )
                )
                controller.sendOfflineMessages()
                Unit
            }
        } catch (e: Exception) {
            // Exceptions from lookup, update, notification or resend are logged, and the caller
            // receives Unit either way.
            Logger.log("resendMessage", e)
            Unit
        }
    }
}
