/*
 * Ends a pending request for a list of PublicChannel when its timer fires. It resumes the
 * continuation from a requestTimeOutError model, then stops the timer and removes the request id
 * from controller.requests.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class RemoteChannelsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<List<PublicChannel>>
) : TimerTask() {

    // Fails the pending request with a timeout error and drops it from the pending requests
    override fun run() {
        val error = ResponseModel<GetChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        error.result?.let { response ->
            continuation.resumeWith(Result.success(response.channels.toList()))
        }
        error.error?.let { error ->
            continuation.resumeWith(Result.failure(error.throwable))
            Logger.log(error)
        }
        // Calling cancel from inside run lets this run finish. The Timer then discards any other
        // scheduled tasks and runs no more.
        timer.cancel()
        controller.requests.remove(request.id)
        // This logs through android.util.Log directly at error level, in addition to the Logger
        // call above.
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
