/*
 * Runs when the timer fires and resumes the waiting coroutine with requestTimeOutError. It then
 * stops the timer and removes the request's id from the controller's pending requests.
 */
package nexus.chat

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask

// Resumes the request with a timeout error and drops it from the pending requests
class GetMessageTimeoutTask(
    val request: EndpointRequestType<*, *>,
    val timer : Timer,
    val controller: NetworkController,
    val continuation: CancellableContinuation<ResponseModel<*>?>
)
    : TimerTask()
{
    override fun run()
    {
        continuation.resume(
            ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError))

        // Cancelling the Timer also discards any other tasks scheduled on it.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
