/*
 * Ends a modify-call request that has waited too long. When the timer fires, the waiting coroutine
 * resumes with a requestTimeOutError model carrying the request's method, id and version. The
 * request is then removed from the controller's pending requests by id, and the time-out is
 * logged.
 */
package nexus.call

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall

internal class ModifyCallTimeoutTask(private val request: EndpointRequestType<*, *>,
                            private val timer: Timer,
                            private val controller: NetworkController,
                            private val continuation: CancellableContinuation<ResponseModel<PublicCall>>
) : TimerTask() {

    override fun run() {
        continuation.resumeWith(Result.success(ResponseModel(request.method,request.id, request.version, error = EndpointError.requestTimeOutError)))
        // Timer.cancel discards every task still scheduled on this timer and stops its thread, so
        // the timer cannot be reused.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG , "TimeOut: ${request.method}")
    }
}
