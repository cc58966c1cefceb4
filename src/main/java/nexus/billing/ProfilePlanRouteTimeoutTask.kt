/*
 * A TimerTask that ends a profile-plan route request which received no answer in time. When the
 * timer fires, it resumes the waiting coroutine with a requestTimeOutError model that carries the
 * request's method, id and version. It then stops its Timer and removes the request id from the
 * controller's pending requests.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class ProfilePlanRouteTimeoutTask (
    private val request :EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanRoute.Response?>>
) : TimerTask(){

    override fun run() {

        val error= ResponseModel<ProfilePlanRoute.Response?>(
            method = request.method,
            id = request.id,
            version= request.version,
            error = EndpointError.requestTimeOutError
        )

        // The caller is released first, before any cleanup runs.
        continuation.resume(error)
        // Cancelling the Timer discards any other tasks scheduled on it; the task that is running
        // now still finishes.
        timer.cancel()

        // Drop the pending request so a late answer is not delivered
        controller.requests.remove(request.id)
        // Logged at error level with only the method name.
        Log.e(controller.TAG, "TimeOut: ${request.method}")

    }
}
