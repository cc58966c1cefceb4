/*
 * Scheduled on a java.util.Timer, it resolves the waiting coroutine with a requestTimeOutError
 * model stamped with the request's method, id and version. It then shuts down that timer and drops
 * the request from the controller's pending requests.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

// Ends the pending descriptions request with a time-out error
class DescriptionsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetDescriptions.Response>>
): TimerTask() {

    override fun run() {
        val decodeError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        continuation.resume(decodeError)
        // Cancelling the timer discards any other tasks scheduled on it, and removing the id stops
        // the controller from tracking the request after its time-out.
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
