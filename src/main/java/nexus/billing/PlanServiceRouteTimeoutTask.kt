/*
 * A TimerTask that ends a pending route request when its timer fires. run resumes the continuation
 * through a synthesized time-out envelope, giving the caller an empty array after logging the
 * error. It then cancels the owning timer, removes the request's id from controller.requests and
 * writes an Android error log.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.common.Route
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class PlanServiceRouteTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Array<Route>>
) : TimerTask() {
    override fun run() {
        // Report a timeout error, then drop the pending request
        ResponseModel<PlanServiceRoute.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).apply {
            result?.let {
                continuation.resume(it.routes)
            }
            error?.let {
                Logger.log("requestPlanServiceRoutes", it)
                continuation.resume(arrayOf())
            }
        }
        // Timer.cancel discards any tasks still scheduled on this timer, while letting this run
        // finish.
        timer.cancel()
        // Removal is keyed by request.id, the same id carried in the time-out envelope.
        controller.requests.remove(request.id)
        Log.e(controller.tag, "TimeOut: " + request.method)
    }
}
