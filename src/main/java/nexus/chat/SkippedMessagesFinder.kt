/*
 * Finds message ids missing from a loaded range and fetches them. It walks every id between the
 * two bounds and collects those absent from messages. It requests them over the socket in one
 * specific-order call, and stores a non-null result through a MessageGetTransaction.
 */
package nexus.chat

import kotlin.math.max
import kotlin.math.min
import nexus.chat.methods.message.GetMessage
import nexus.chat.models.MessageObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.publicmethods.PublicMessage

internal class SkippedMessagesFinder(private val endMessageId: Long, private val startMessageId: Long, private val messages: List<MessageObject>, private val channelId: String, private val controller: MessageController) {

    suspend fun find() {
        // A zero or negative endMessageId skips the whole check.
        if (endMessageId > 0) {
            val skippedMessageIds = ArrayList<String>()
            // The bounds are ordered so either direction works: start 10 and end 7 scan 7 to 10,
            // and if messages hold 8 and 10, ids 7 and 9 are requested.
            val start = min(startMessageId, endMessageId)
            val last = max(startMessageId, endMessageId)
            var messageId = start

            while (messageId <= last) {
                if (!messages.any { it.messageId == messageId }) {
                    skippedMessageIds.add(messageId.toString())
                }

                // Breaking before the increment keeps messageId from overflowing when last is
                // Long.MAX_VALUE.
                if (messageId == last) {
                    break
                }

                ++messageId
            }

            if (skippedMessageIds.isNotEmpty()) {
                // The limit equals the number of requested ids, so one reply can cover all of
                // them.
                val request = GetMessage(GetMessage.Params(channelId, skippedMessageIds.toTypedArray(), PublicMessage.MessageOrder.specific.name, skippedMessageIds.size))
                val response = controller.core.network.request(request, NetworkController.RequestType.SOCKET, 30L)

                // Only a response with a result is written, inside a database transaction.
                response.result?.let {
                    controller.core.database.runInTransaction(MessageGetTransaction(channelId = channelId, controller = controller, response = response))
                }
            }
        }
    }
}
