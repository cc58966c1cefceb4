/*
 * Runs when the remove voice mail request has not been answered in time. It settles the waiting
 * coroutine with null, based on a model built with requestTimeOutError. It then cancels its own
 * Timer and removes the request id from the controller's pending requests before logging the
 * timeout.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

internal class RemoveVoiceMailTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val continuation: CancellableContinuation<RemoveVoiceMail.Response?>) : TimerTask() {
    override fun run() {
        val model = ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestTimeOutError)
        model.result?.let {
            continuation.resume(it)
        }
        if (model.error != null) {
            continuation.resume(null)
        }
        // Cancelling the timer from inside run stops any further tasks scheduled on it, while the
        // current run still completes.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
