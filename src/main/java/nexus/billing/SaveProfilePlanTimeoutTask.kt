/*
 * A timer task that ends a plan request once its Timer fires. It resumes the waiting coroutine
 * with EndpointError.requestTimeOutError, repeating the request's method, id and version. It then
 * cancels the timer and removes the request from the controller's pending requests.
 */
package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

class SaveProfilePlanTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any>
) : TimerTask() {

    // Answers the pending request with a timeout error and drops it from the pending requests.
    override fun run() {
        continuation.resume(
            ResponseModel<GetPlan.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
            )
        )
        // Cancelling the Timer discards any other tasks scheduled on it and ends its thread once
        // this run returns.
        timer.cancel()
        // Removes this request's pending entry by its id now that it has been answered.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
