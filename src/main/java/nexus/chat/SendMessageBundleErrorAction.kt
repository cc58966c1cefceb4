/*
 * Marks the messages of one channel's bundle as ERROR after the bundle send fails, running as a
 * callback that receives the database. For each queued SendMessage it looks up the stored message
 * by localId, saves the new status and emits an Update notification so observers refresh.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.methods.message.BundleMessageStruct
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class SendMessageBundleErrorAction(
        private val bundle: Map.Entry<String, ArrayList<BundleMessageStruct.SendMessage>>,
        private val messageController: MessageController
) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        this.bundle.value.forEach { message ->
            MessageObject.findBy(db, message.localId)?.let {
                it.status = PublicMessage.MessageStatus.ERROR
                it.update(db)
                messageController.core.getChatKit().messageUpdates.accept(NotifyObject(
                        type = NotifyType.Update,
                        value = it
                ))
            }
        }
    }
}
