/*
 * Runs against an open database after a page of messages has been fetched, storing the page and
 * resuming the suspended caller with the saved messages. It looks up the channel and records the
 * boundary message id for the next page. It then hands the messages to
 * MessageController.saveMessages, writes the channel back and publishes an update notification.
 * The continuation is resumed exactly once on either path, with an empty list when the channel row
 * is missing.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class MessageAfterRunAction(
  private val channelId:     String,
  private val sortByDesc:    Boolean,
  private val sortedMessages: List<PublicMessage>,
  private val messageId:     Long,
  private val controller:    MessageController,
  private val cancellableContinuation: CancellableContinuation<List<MessageObject>>,
): (SQLiteDatabase) -> Unit {

  override fun invoke(database:SQLiteDatabase) {

    val channelObject = ChannelObject.findByChannelId(database, channelId)

    if (channelObject != null) {

      // Falls back to the requested message id when the edge message has no id
      channelObject.afterGetMessageId = (if (sortByDesc) sortedMessages.firstOrNull()?.id?.toLong() else sortedMessages.lastOrNull()?.id?.toLong()) ?: messageId

      val (updatedChannelObject, messages) = controller.saveMessages(database, channelObject, sortedMessages.toTypedArray(),true)

      updatedChannelObject.update(database)

      controller.core.getChatKit().channelUpdates.accept(
        NotifyObject(NotifyType.Update, updatedChannelObject)
      )

      // The caller is resumed before the unread counters are recalculated and pushed, so those two
      // calls run after the continuation has its result.
      cancellableContinuation.resume(messages.map { it.value })

      controller.calculateUnreadMessages()
      controller.pushUnreadMessages()

    } else {

      // No channel means nothing is saved, but the caller is still resumed so it does not stay
      // suspended.
      cancellableContinuation.resume(listOf())
    }
  }
}
