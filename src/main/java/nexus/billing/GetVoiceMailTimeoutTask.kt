/*
 * Runs when the voice-mail request's timer fires. It resumes the waiting coroutine from a
 * timeout-error model, stops the timer, removes the request's entry from the controller's requests
 * by id, and logs the timed-out method.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class GetVoiceMailTimeoutTask(

    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<GetVoiceMail.Response?>

) : TimerTask() {

    override fun run() {
        val response: ResponseModel<GetVoiceMail.Response> = ResponseModel<GetVoiceMail.Response>(
            request.method, request.id, request.version,
            error = EndpointError.requestTimeOutError
        )
        // The model holds only requestTimeOutError, so the result branch is skipped and the
        // coroutine gets null.
        if (response.result != null) continuation.resume(response.result)
        if (response.error != null) continuation.resume(null)
        // Timer.cancel discards every other task still scheduled on this same Timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
