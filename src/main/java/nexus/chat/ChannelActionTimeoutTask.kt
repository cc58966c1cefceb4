/*
 * Runs when a ChannelAction request times out. It logs requestTimeOutError, stops its timer and
 * removes the request from the network controller's pending requests. No coroutine is resumed,
 * since none is held.
 */
package nexus.chat

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.ChannelAction
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class ChannelActionTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController): TimerTask() {
    override fun run() {
        val response = ResponseModel<ChannelAction.Response?>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        response.result?.let { result ->

        }
        response.error?.let { error ->
            Logger.log(error)
        }
        // Timer.cancel also discards any other task still scheduled on this timer.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
