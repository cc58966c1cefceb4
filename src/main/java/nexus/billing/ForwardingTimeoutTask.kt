/*
 * Fires when a profile plan service forwarding request gets no answer in time. It builds a
 * requestTimeOutError model for the request and resumes the awaiting continuation, with null when
 * the model carries an error. It then stops its Timer, drops the request's entry from
 * networkController.requests by id, and logs the method that timed out.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

internal class ForwardingTimeoutTask (
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: BillingController,
    private val continuation: CancellableContinuation<ProfilePlanServiceForwarding.Response?>,
    private val profilePlanId: String,
    private val profilePlanServiceId: String
):TimerTask() {
    override fun run() {
        val responseModel = ResponseModel<ProfilePlanServiceForwarding.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        // A result, if present, is stored through ServiceForwardingUpdate before resuming, as in
        // ForwardingResponseHandler.
        responseModel.result?.let { controller.core.database.run(ServiceForwardingUpdate(profilePlanId,it,controller,profilePlanServiceId)) ;continuation.resume(it)}
        responseModel.error ?.let {  continuation.resume(null)}
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG,"TimeOut: ${request.method}")
    }
}
