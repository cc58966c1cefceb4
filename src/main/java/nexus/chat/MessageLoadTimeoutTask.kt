/*
 * Runs when a get-message request has waited too long. It builds a requestTimeOutError response
 * and stores that response's first message if one is present. It then stops the timer and drops
 * the request.
 */
package nexus.chat

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class MessageLoadTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController, private val controller: MessageController, private val channelId: String) : TimerTask() {

    override fun run() {
        ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).result?.messages?.firstOrNull()?.apply {
            controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
        }
        // Cancelling the timer discards any other tasks scheduled on it, so it fires nothing more.
        timer.cancel()
        // Drops the pending entry for this request id from NetworkController.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
