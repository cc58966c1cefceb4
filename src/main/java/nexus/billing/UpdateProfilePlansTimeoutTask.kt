/*
 * Runs when its Timer fires. It resumes the continuation with a requestTimeOutError model built
 * from the request's method, id and version, then stops the timer and removes the request by id
 * from controller.requests.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.billing.methods.requests.GetProfile

// Fails the pending request with a timeout error and drops it from the controller's pending requests
class UpdateProfilePlansTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>?>
) : TimerTask() {

    override fun run() {
        val decodeError = ResponseModel<GetProfile.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )

        continuation.resume(decodeError)
        // Timer.cancel discards every task still scheduled on this timer, so the timer cannot be
        // reused afterwards.
        timer.cancel()

        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
