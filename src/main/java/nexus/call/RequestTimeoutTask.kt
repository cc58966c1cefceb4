/*
 * Timer task that fires when a request has waited too long. It resolves the request's continuation
 * with a timeout-error envelope, stops its timer and drops the request from the controller's
 * pending requests, keyed by the request id.
 */
package nexus.call

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel

class RequestTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val networkController: NetworkController,
        private val continuation: CancellableContinuation<ResponseModel<NetworkObject?>>) : TimerTask() {

    override fun run() {
        val response = ResponseModel<NetworkObject?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
        )
        // A CancellableContinuation may be resumed only once, so this must not run after a
        // response has already resolved the request.
        continuation.resumeWith(Result.success(response))
        // Cancelling the timer discards any other tasks scheduled on it.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }
}
