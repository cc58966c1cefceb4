/*
 * Fails a pending profile plan validate call when its timer fires. A request timeout error model,
 * built from the request's method, id and version, is unwrapped into the continuation. The timer
 * is then stopped, and the request is removed from the controller's requests by its id.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import java.util.Timer
import java.util.TimerTask
import kotlin.Result

class ProfilePlanValidateTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ProfilePlanValidate.Response?>
) : TimerTask() {

    override fun run() {
        val response = ResponseModel<ProfilePlanValidate.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError)
        response.result?.let { continuation.resumeWith(Result.success(it)) }
        response.error?.let {
            Logger.log("requestProfilePlanValidate", it)
            continuation.resumeWith(Result.failure(Exception(it.message)))
        }
        // Cancelling from inside run makes this the timer's last execution. It also discards any
        // other tasks scheduled on the same timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
