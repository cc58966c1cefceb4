/*
 * A TimerTask that, when it fires, fails the paged channels request with requestTimeOutError, then
 * stops its timer and drops the pending request. The continuation is resumed before any cleanup,
 * so the waiting coroutine receives the timeout response first.
 */
package nexus.chat

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

/**
 *  Resumes the paged channels request with a timeout error and drops it from the pending requests.
 */
class RequestAllPagedTimeout(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetAllChannelsPaged.Response>>
): TimerTask() {
    override fun run() {
        continuation.resume(
            ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestTimeOutError
            )
        )
        // Cancelling the Timer discards any tasks still scheduled on it, while this running task
        // completes.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
