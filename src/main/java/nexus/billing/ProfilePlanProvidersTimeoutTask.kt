/*
 * Runs on the Timer thread when the providers request times out. It resumes the coroutine with a
 * ResponseModel carrying requestTimeOutError, whereas the plan sync timeout resumes with null.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask

class ProfilePlanProvidersTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : TimerTask() {

    override fun run() {
        ResponseModel<GetProfilePlanProviders.Response?>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).let {
            continuation.resumeWith(Result.success(it))
        }
        // Stops the Timer and drops the request id from controller.requests before logging, so the
        // controller no longer holds the timed-out request.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
