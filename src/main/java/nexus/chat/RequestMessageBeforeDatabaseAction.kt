/*
 * Stores a page of earlier messages fetched for a channel, then hands the saved results to a
 * suspended caller. It finds the channel and records the boundary id for the next request. It
 * saves the messages through the controller, publishes an update, and writes the channel. It then
 * resumes the continuation and refreshes unread counts. If the channel is missing, it resumes with
 * an empty list.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import kotlin.coroutines.resume

/**
 * This class is a Database call to save the message data from the response callback.
 *
 * @property channelId             A [String]
 * @property sortedMessages A [List<PublicMessage>]
 * @property cancellableContinuation A [CancellableContinuation<List<MessageObject>>]
 * @property messageId A [Long]
 * @property controller A [MessageController]
 * @property sortByDesc A [Boolean]
 * */
internal class RequestMessageBeforeDatabaseAction(
    private val channelId: String,
    private val sortByDesc: Boolean,
    private val sortedMessages: List<PublicMessage>,
    private val messageId: Long,
    private val controller: MessageController,
    private val cancellableContinuation: CancellableContinuation<List<MessageObject>>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        ChannelObject.findByChannelId(database, channelId)?.apply {
            // The boundary id is taken from the end of the list when it is sorted descending, and
            // from its start otherwise.
            val mId = if (sortByDesc) {
                sortedMessages.lastOrNull()?.id?.toLong()
            } else {
                sortedMessages.firstOrNull()?.id?.toLong()
            }
            // An empty page keeps the given messageId as the boundary.
            beforeGetMessageId = mId?: messageId
            val pair = controller.saveMessages(
                database = database,
                channelObject =  this,
                messages =  sortedMessages.toTypedArray(),
                receiving = true
            )
            val channelObject = pair.first
            controller.core.chatKit.channelUpdates.accept(
                NotifyObject(
                    NotifyType.Update,
                    channelObject
                )
            )
            channelObject.update(database)
            // The caller receives the values of the saved message map.
            cancellableContinuation.resume(pair.second.map { it.value })
            controller.calculateUnreadMessages()
            controller.pushUnreadMessages()
        }?:cancellableContinuation.resume(emptyList())
    }
}
