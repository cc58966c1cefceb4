/*
 * Fails a pending AuthValidCode request once its timer fires: it delivers a timeout error to the
 * waiting RxJava emitter, cancels the timer and drops the request from the controller's pending
 * requests, then logs it.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthValidCode

internal class AuthValidCodeTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<AuthValidCode.Response>
) : TimerTask() {
    override fun run() {
        ResponseModel<AuthValidCode.Response>(
            id = request.id,
            method = request.method,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).let { response ->
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            // tryOnError drops the error instead of raising it when the subscriber has already
            // disposed or the emitter has already terminated.
            response.error?.let { emitter.tryOnError(it) }
        }
        timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.tag, "TimeOut: ${request.method}")
    }
}
