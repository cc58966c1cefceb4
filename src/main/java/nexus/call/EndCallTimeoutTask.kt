/*
 * Timer task that fails a pending request when it fires. It resumes the waiting coroutine with a
 * requestTimeOutError model, cancels the owning Timer, removes the request id from the
 * controller's pending requests and logs the method.
 */
package nexus.call

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel

class EndCallTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : TimerTask() {
    override fun run() {
        val response =
            ResponseModel<NetworkObject?>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        continuation.resume(response)

        // Cancelling the Timer also discards any other tasks still scheduled on it.
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: " + request.method)
    }
}
