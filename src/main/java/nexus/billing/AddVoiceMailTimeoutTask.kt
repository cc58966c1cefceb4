/*
 * Runs when the timer for an add-voice-mail request fires. It resolves the waiting coroutine from
 * a model carrying EndpointError.requestTimeOutError, checked result first and then error like the
 * other paths. Then it stops the timer, drops the request id from controller.requests and logs the
 * method name.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class AddVoiceMailTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val continuation: CancellableContinuation<AddVoiceMail.Response?>): TimerTask() {
    override fun run() {
        val response = ResponseModel<AddVoiceMail.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)

        response.result?.let { basicResponse ->
            this.continuation.resumeWith(Result.success(basicResponse))
        }

        response.error?.let {
            this.continuation.resumeWith(Result.success(null))
        }

        // Timer.cancel discards any tasks still scheduled on this timer, while the currently
        // running task finishes normally.
        this.timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
