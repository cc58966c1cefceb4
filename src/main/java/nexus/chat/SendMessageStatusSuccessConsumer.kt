/*
 * Acts as the Rx success handler for a message-status update. It logs which status was sent, then
 * asks the message controller to push unread messages and recalculate unread counts. The response
 * body is ignored.
 */
package nexus.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger

internal class SendMessageStatusSuccessConsumer(
    private val status: PublicMessage.MessageStatus,
    private val messageController: MessageController
) : Consumer<ChannelUpdate.Response> {

    override fun accept(it: ChannelUpdate.Response) {
        Logger.log("sendMessageStatus", "Success ${status.name}")
        messageController.pushUnreadMessages()
        messageController.calculateUnreadMessages()
    }
}
