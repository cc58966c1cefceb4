/*
 * Timer task that runs when a participant-change request is not answered in time. It keeps the
 * Timer that scheduled it and uses the controller's requests map, which is keyed by request id, to
 * forget the request.
 */
package nexus.call

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

// Answers the pending request with a timeout error and drops it from the controller.
internal class ModifyParticipantsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>
): TimerTask() {
    override fun run() {
        val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        continuation.resume(decodeError)
        // Because cancel runs inside the Timer's own task, this run completes, but nothing else
        // scheduled on that Timer will run.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
