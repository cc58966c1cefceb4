/*
 * Stores the messages from a get-message response for one channel and returns the first one saved.
 * It looks the channel up by its id, or builds a new one, and passes it to
 * MessageController.saveMessages. It then inserts or updates the channel that call returns and
 * sends a Create or Update notice on channelUpdates.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import java.util.UUID

import nexus.chat.methods.message.GetMessage
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.methods.ResponseModel
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class MessageGetTransaction(val channelId: String, private val controller: MessageController, private val response: ResponseModel<GetMessage.Response>) : suspend (SQLiteDatabase) -> MessageObject? {
    override suspend fun invoke(database: SQLiteDatabase): MessageObject? {
        var channel = ChannelObject.findByChannelId(database, channelId)
        var newChannel = false
        // A missing channel gets a random UUID as its local key and is inserted only after
        // saveMessages has run.
        if (channel == null) {
            channel = ChannelObject(UUID.randomUUID().toString())
            channel.channelId = channelId
            newChannel = true
        }
        // A response without a result saves no messages, but the channel is still written and
        // announced.
        val pair = controller.saveMessages(database, channel, response.result?.messages ?: arrayOf(), false)
        if (newChannel) {
            pair.first.insert(database)
            getChatKit(controller.core).channel.requestGetChannel(channelId)
            getChatKit(controller.core).channelUpdates.accept(NotifyObject(NotifyType.Create, pair.first))
        } else {
            pair.first.update(database)
            getChatKit(controller.core).channelUpdates.accept(NotifyObject(NotifyType.Update, pair.first))
        }
        return pair.second.firstOrNull()?.value
    }
}
