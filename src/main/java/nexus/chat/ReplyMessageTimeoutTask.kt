/*
 * Fires once when a reply-message fetch times out. It builds a requestTimeOutError response, hands
 * any first message to ReplyMessageUpdate, then stops the timer and drops the pending request.
 */
package nexus.chat

import android.util.Log
import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask

class ReplyMessageTimeoutTask(private val request: EndpointRequestType<*, *>,
                              private val timer: Timer,
                              private val networkController: NetworkController,
                              private val messageController: MessageController,
                              private val channelId: String,
                              private val parentMessageId: String) : TimerTask() {

    override fun run() {
        val response = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        response.result?.messages?.firstOrNull()?.also {
            messageController.core.database.run(ReplyMessageUpdate(channelId, parentMessageId, it, messageController))
        }
        // Cancelling the Timer discards every other task scheduled on it, so this timer must serve
        // this request alone.
        timer.cancel()
        // Drops the pending entry keyed by request.id.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
