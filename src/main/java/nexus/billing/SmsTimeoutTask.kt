/*
 * Timer task for a profile plan service SMS request that has waited too long. It resumes the
 * continuation through a requestTimeOutError model, with null when the model carries an error. It
 * then cancels its own Timer, removes the request's id from networkController.requests and logs
 * the method that timed out.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

internal class SmsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val continuation: CancellableContinuation<ProfilePlanServiceSMS.Response?>
):TimerTask() {
    override fun run() {
        val responseModel = ResponseModel<ProfilePlanServiceSMS.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        responseModel.result?.let { continuation.resume(it)}
        responseModel.error ?.let {  continuation.resume(null)}
        // Cancelling the Timer after resuming discards any further scheduled runs of this task.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG,"TimeOut: ${request.method}")
    }
}
