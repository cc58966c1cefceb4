/*
 * Timer task that reports a timeout to a completion function instead of a coroutine. It passes a
 * requestTimeOutError model with the request's method, id and version, cancels the timer, and
 * drops the request's id from the controller's requests before logging.
 */
package nexus.core.controllers

import android.util.Log
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask

class SocketRequestTimeout(
    private val request: EndpointRequestType<*, *>,
    private val completion: (ResponseModel<*>) -> Unit,
    private val timer: Timer,
    private val controller: NetworkController,
): TimerTask() {

    override fun run() {
        val decodeError = ResponseModel<NetworkObject>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        completion(decodeError)
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
