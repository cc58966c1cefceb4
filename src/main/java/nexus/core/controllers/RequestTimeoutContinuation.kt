/*
 * Timer task that, when it fires, resumes a suspended coroutine with a requestTimeOutError model
 * for the request. It then cancels its own timer, removes the request's id from the controller's
 * requests and logs the timed-out method.
 */
package nexus.core.controllers

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

class RequestTimeoutContinuation(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>,
): TimerTask() {
    override fun run() {
        val decodeError = ResponseModel<NetworkObject>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        continuation.resume(decodeError)
        // Cancelling the timer discards any other task scheduled on it, so it fires at most this
        // once.
        timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
