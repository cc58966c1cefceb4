/*
 * Fires when the plan sync request runs out of time. It resumes the waiting coroutine with null by
 * way of a timeout error model, then cancels its Timer and removes the request id from
 * controller.requests.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask

class PlanSyncTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : TimerTask() {

    override fun run() {
        ResponseModel<ProfilePlanSync.Response?>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).let {
            if (it.result != null) {
                continuation.resumeWith(Result.success(it.result))
            }
            if (it.error != null) {
                continuation.resumeWith(Result.success(null))
            }
        }
        // Cancelling the whole Timer, not just this task, discards any other tasks scheduled on
        // it.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
