/*
 * Fires when a system-info request has waited too long. It fails the emitter with
 * requestTimeOutError, stops the timer and removes request.id from controller.requests. Because
 * tryOnError is used, an emitter that already completed or failed before the timer ran gets no
 * second signal.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SystemGetInfo

class GetSystemInfoTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<SystemGetInfo.Response>
) : TimerTask() {

    override fun run() {
        val response = ResponseModel<SystemGetInfo.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError)
        response.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }
        // Timer.cancel lets this running task finish but discards every other task still scheduled
        // on the same timer.
        timer.cancel()
        // The removal happens after the error is emitted, so subscribers see the timeout before
        // the request leaves controller.requests.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
