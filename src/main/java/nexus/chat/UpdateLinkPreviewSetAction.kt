/*
 * Serves as a database callback that reloads the given message by id, stores the supplied link
 * preview on it, saves it and emits an Update notification. It returns null and changes nothing
 * when no stored message matches the id.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.MessageObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class UpdateLinkPreviewSetAction(
  private val message: MessageObject,
  private val linkPreview: MessageObject.LinkPreview,
  private val messageController: MessageController
) : (SQLiteDatabase) -> Unit? {

  override fun invoke(db: SQLiteDatabase): Unit? {
    // The fresh copy from the database is what gets written and broadcast, not the passed-in
    // message object.
    return MessageObject.findBy(db, message.id)?.let {
      it.linkPreview = linkPreview
      it.update(db)
      messageController.core.getChatKit().messageUpdates.accept(NotifyObject(type = NotifyType.Update, value = it))
    }
  }
}
