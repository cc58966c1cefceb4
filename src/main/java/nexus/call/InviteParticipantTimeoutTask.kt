/*
 * Timer task that ends an invite-participant wait with a timeout result when it fires. It resumes
 * the coroutine with EndpointError.requestTimeOutError and then cancels the whole Timer, so no
 * other task scheduled on it runs. It then removes the request's entry from controller.requests by
 * id and logs the method name as an error.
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

class InviteParticipantTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<PublicCall>>
) : TimerTask() {
    override fun run() {
        val responseData = ResponseModel<PublicCall>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )
        continuation.resumeWith(Result.success(responseData))
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
