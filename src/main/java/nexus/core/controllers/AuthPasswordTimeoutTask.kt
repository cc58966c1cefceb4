/*
 * Ends a password-login request that has not been answered in time. When its timer fires, it sends
 * a model carrying EndpointError.requestTimeOutError to the emitter, cancels the timer, and
 * removes the request id from controller.requests. If the emitter has already terminated because a
 * response arrived first, tryOnError returns false and nothing more is delivered.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthPasswordLogin

class AuthPasswordTimeoutTask(private val request: EndpointRequestType<*, *>,
                              private val timer: Timer,
                              private val controller: NetworkController,
                              private val emitter: ObservableEmitter<AuthPasswordLogin.Response>
)
    : TimerTask() {

    override fun run() {
        val responseRes = ResponseModel<AuthPasswordLogin.Response>(
            method = request.method,
            id = request.id,
            error = EndpointError.requestTimeOutError,
            version = request.version
        )

        responseRes.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }

        responseRes.error?.let {
            emitter.tryOnError(it)
        }

        // Cancelling the Timer discards any other tasks scheduled on it and lets its thread finish
        // once this run returns.
        timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }

}
