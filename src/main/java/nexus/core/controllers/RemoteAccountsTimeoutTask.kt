/*
 * Fires when a profile lookup has waited too long. It stops the timer, drops the pending request
 * by id, and fails the coroutine with requestTimeOutError unless the coroutine has already
 * finished.
 */
package nexus.core.controllers

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class RemoteAccountsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<List<PublicProfile>>,
) : TimerTask() {

    override fun run() {
        // Cancelling the timer discards any other tasks still scheduled on it.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
        // An inactive continuation was already resumed or cancelled, so resuming it again would
        // throw.
        if (!continuation.isActive) return
        try {
            handleResponse(ResponseModel<GetProfile.Response>(request.method, request.id, request.version,
                error = EndpointError.requestTimeOutError))
        } catch (e: IllegalStateException) {
            // The response already resumed the continuation.
        }
    }

    private fun handleResponse(response: ResponseModel<GetProfile.Response>) {
        // The timeout model carries no result, so only the error branch runs here.
        response.result?.let {
            continuation.resume(it.profiles?.toList() ?: emptyList())
        }
        response.error?.let {
            Logger.log(it)
            continuation.resumeWithException(it.throwable)
        }
    }
}
