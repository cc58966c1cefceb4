/*
 * Fires when a profile-plan request has waited too long and resumes the suspended coroutine with a
 * requestTimeOutError model. After resuming, it cancels the timer it was given. It also removes
 * the request's entry, keyed by id, from the controller's requests map, so that request is no
 * longer tracked as pending.
 */
package nexus.billing

import nexus.billing.methods.requests.profileplan.GetProfilePlan

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class GetProfilePlanTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val controller: NetworkController,
        private val continuation: CancellableContinuation<ResponseModel<GetProfilePlan.Response>>
) : TimerTask() {

    override fun run() {
        val error = ResponseModel<GetProfilePlan.Response>(request.method, request.id, request.version,error = EndpointError.requestTimeOutError)
        continuation.resume(error)
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
