/*
 * Runs when a reactions request has had no answer by the time its timer fires. It builds a
 * ResponseModel with requestTimeOutError and logs that error. It then stops the timer and removes
 * the request from network.requests by its id.
 */
package nexus.chat

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class ReactionsTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val network: NetworkController,
        private val messageController: MessageController,
        private val channelId: String,
        private val messageId: Long
) : TimerTask() {
    override fun run() {
        val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        requestError.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
        val error = requestError.error
        if (error != null) {
            Logger.log(error)
        }
        // Cancelling stops the whole timer, so no other task scheduled on it runs afterwards.
        timer.cancel()
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
