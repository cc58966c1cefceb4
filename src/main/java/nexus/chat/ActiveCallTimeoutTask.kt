/*
 * Resolves an active-call request that did not finish in time. When the Timer fires, it logs the
 * timeout error and resumes the continuation with null, then stops the timer and removes the
 * request's id from controller.requests.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class ActiveCallTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<PublicChannel.ActiveCall?>
) : TimerTask() {
    override fun run() {
        val timeoutResponse = ResponseModel<ChannelGetActiveCall.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        timeoutResponse.result?.let {
            continuation.resume(it.activeCall)
        }

        timeoutResponse.error?.let {
            Logger.log(it)
            continuation.resume(null)
        }

        // Cancelling the Timer discards any tasks still scheduled on it and ends its thread, so it
        // cannot be reused after this.
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")

    }
}
