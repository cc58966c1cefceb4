/*
 * Fires when the activation request's timer elapses and resumes the waiting coroutine with a model
 * holding requestTimeOutError, so the caller receives an error model rather than null. After
 * resuming, it cancels the Timer, removes the request from the controller's requests by id, and
 * logs the timed-out method.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class ProfilePlanActivateTimeoutTask(

    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanActivate.Response>?>

) : TimerTask() {

    override fun run() {
        val response: ResponseModel<ProfilePlanActivate.Response> =
            ResponseModel<ProfilePlanActivate.Response>(
                request.method, request.id, request.version,
                error = EndpointError.requestTimeOutError
            )
        continuation.resume(response)
        // Timer.cancel discards every other task still scheduled on this same Timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
