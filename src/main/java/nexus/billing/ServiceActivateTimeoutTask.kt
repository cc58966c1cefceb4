/*
 * Timer callback that ends a service-activation request with no reply. It resumes the caller with
 * requestTimeOutError, shuts down its timer, removes the request id from the controller's pending
 * requests, and logs the method.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

internal class ServiceActivateTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanServiceActivate.Response>>
) : TimerTask() {

    override fun run() {
        val errorResponse: ResponseModel<ProfilePlanServiceActivate.Response> =
            ResponseModel(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        // The caller resumes with the timeout model before any cleanup runs.
        continuation.resume(errorResponse)
        // Timer.cancel discards any tasks still scheduled and lets the timer thread end once this
        // run returns.
        timer.cancel()
        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
