/*
 * Timer task that ends a pending profile request on timeout: it resumes the waiting coroutine with
 * a timeout error model, cancels its timer, removes the request from the controller's pending
 * requests by ID and logs the method.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.GetProfile
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class ProfileTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>>
) : TimerTask() {

    override fun run() {
        val decodeError = ResponseModel<GetProfile.Response>(request.method, request.id, request.version, null,
            EndpointError.requestTimeOutError
        )
        continuation.resumeWith(Result.success(decodeError))
        // Cancelling the Timer discards all of its scheduled tasks, not only this one.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
