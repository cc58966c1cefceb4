/*
 * Fires when a GetChannel request has waited too long. It logs requestTimeOutError and resumes the
 * waiting coroutine with null. Then it stops its timer and drops the request from the network
 * controller's pending requests.
 */
package nexus.chat

import nexus.chat.models.ChannelObject
import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class ByChannelIdTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController, private val channelController: ChannelController, private val continuation: CancellableContinuation<ChannelObject?>): TimerTask() {
    override fun run() {
        val response = ResponseModel<GetChannel.Response?>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        response.result?.let { result ->
            channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
        }
        response.error?.let { error ->
            Logger.log(error)
            continuation.resume(null)
        }
        // Timer.cancel discards every task still scheduled on this timer. The next line removes
        // the entry keyed by request.id from networkController.requests.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
