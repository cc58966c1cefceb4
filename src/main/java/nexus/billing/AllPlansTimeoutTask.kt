/*
 * Fires when a get-all-plans request has waited too long. It resumes the caller with a model
 * carrying EndpointError.requestTimeOutError, cancels its timer, removes the request id from
 * controller.requests and logs the method name.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class AllPlansTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetAllPlans.Response>>
): TimerTask() {
    override fun run() {
        val response = ResponseModel<GetAllPlans.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )

        // The whole model is passed on, not null, which matches what AllPlansCallback gives on its
        // own error paths.
        this.continuation.resumeWith(Result.success(response))

        // Cancelling the Timer stops any further tasks on it, and this task still runs to its end.
        this.timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
