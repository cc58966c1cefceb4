/*
 * Runs when a call-quality request has waited too long. It resumes the suspended coroutine with an
 * EndpointError.requestTimeOutError model that carries the request's method, id and version. It
 * then stops the timer and removes the request from the controller's pending requests by id.
 */
package nexus.call.helpers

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

/**
 * Resumes the pending request with a time-out error and drops it from the controller's requests.
 */
class SetCallQualityTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : TimerTask() {

    override fun run() {
        continuation.resume(
            ResponseModel<NetworkObject?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
            )
        )
        // Cancelling the timer from inside run makes this the last task that timer executes.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
