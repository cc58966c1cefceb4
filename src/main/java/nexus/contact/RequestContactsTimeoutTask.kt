/*
 * Timer task that ends a pending contacts request once its deadline passes.
 */
package nexus.contact

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellableContinuation
import nexus.contact.methods.GetContacts
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class RequestContactsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetContacts.Response>>
) : TimerTask() {
    override fun run() {
        // Resumes the waiting coroutine with requestTimeOutError as a successful result instead of
        // throwing.
        continuation.resumeWith(Result.success(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)))
        // Cancelling the timer also discards any other tasks still scheduled on it.
        timer.cancel()
        // Drops the request from controller.requests by its id.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
