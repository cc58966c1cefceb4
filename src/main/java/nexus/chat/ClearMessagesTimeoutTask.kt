/*
 * Ends a clear-messages request that got no reply in time, running on the Timer's thread. It
 * settles the continuation the same way the other handlers do, using a requestTimeOutError model.
 * It then cancels the timer and drops the request's pending entry from networkController.requests.
 */
package nexus.chat

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.ClearMessages
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class ClearMessagesTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController, private val controller: MessageController, private val channelId: String, private val obs: CancellableContinuation<Boolean>) : TimerTask() {
    override fun run() {
        (ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)).apply {
            if (result != null)
                controller.core.database.run(ClearMessagesTransaction(channelId, controller, obs))
            error?.let {
                Logger.log(it)
                obs.resume(false)
            }
        }
        // Cancelling the Timer stops any further tasks scheduled on it. The entry is removed by
        // request.id only after the continuation has been settled.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
