/*
 * Runs on a Timer when a plan-selection request has waited too long. It resumes the caller with
 * requestTimeOutError and then clears the request's bookkeeping.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.plan.PlanSelect
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class SelectPlanTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<PlanSelect.Response>>) : TimerTask() {

    override fun run() {
        ResponseModel<PlanSelect.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError
        ).let {
            cancellableContinuation.resume(it)
        }
        // Cancelling the Timer drops every task still scheduled on it, not only this one, and the
        // request id is then removed from the controller's pending requests.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.tag, "TimeOut: ${request.method}")
    }
}
