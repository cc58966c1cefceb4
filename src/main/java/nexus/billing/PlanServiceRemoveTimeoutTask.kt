/*
 * Ends a pending ProfilePlanServiceRemove call when its Timer fires. run first resumes the
 * continuation with EndpointError.requestTimeOutError, built from the request's method, id and
 * version. It then cancels the whole Timer, removes the request's id from controller.requests and
 * logs the method as an error.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class PlanServiceRemoveTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    val continuation: CancellableContinuation<ResponseModel<ProfilePlanServiceRemove.Response>>
) : TimerTask() {
    override fun run() {
        continuation.resume(
            ResponseModel<ProfilePlanServiceRemove.Response>
                (
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
            )
        )
        // Cancelling the Timer discards any other task still scheduled on it and ends its
        // background thread.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }

}
