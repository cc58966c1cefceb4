/*
 * A TimerTask that, when it fires on the timer thread, ends a pending send-code request with
 * EndpointError.requestTimeOutError. It then cancels its own timer and removes the request id from
 * controller.requests. Because the error goes through tryOnError, an emitter that has already
 * terminated is left undisturbed.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthSendCode

class AuthSendCodeTimeoutTask constructor(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<AuthSendCode.Response>
) : TimerTask() {
    override fun run() {
        val response =
            ResponseModel<AuthSendCode.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
            )
        response.result?.let { r ->
            emitter.onNext(r)
            emitter.onComplete()
        }
        response.error?.let { error ->
            emitter.tryOnError(error)
        }
        // Cancelling the timer lets this run finish but discards every other task scheduled on the
        // same timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
