/*
 * When the timer fires, this task resumes the waiting caller with
 * EndpointError.requestTimeOutError, built from the request's method, id and version. It then
 * cancels the timer, drops the request id from the controller's requests, and logs the timeout.
 */
package nexus.call

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask

class CreateOrJoinConferenceTimeoutTask2 constructor(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>): TimerTask() {

    override fun run() {
        val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        continuation.resume(decodeError)
        // Timer.cancel discards any remaining scheduled tasks on this timer, so it fires no
        // further.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: " + request.method)
    }
}
