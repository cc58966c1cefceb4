/*
 * Runs when a request gets no reply in time. It fails the emitter with
 * EndpointError.requestTimeOutError, cancels the timer, removes the request id from the
 * controller's pending requests, and logs the method name.
 */
package nexus.wallet

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.source.IntentSourceRegister

internal class IntentSourceRegisterTimeoutTask(private val request: EndpointRequestType<*, *>,
                                       private val timer: Timer, private val controller: NetworkController,
                                       private val emitter: ObservableEmitter<IntentSourceRegister.Response>): TimerTask() {

    override fun run() {
        ResponseModel<IntentSourceRegister.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestTimeOutError).let {
            it.result?.let { success ->
                emitter.onNext(success)
                emitter.onComplete()
            }
            // tryOnError is used because a reply may already have terminated the emitter; in that
            // case it returns false instead of raising an undeliverable error.
            it.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
        // Timer.cancel also discards any other task still scheduled on this same Timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.tag, "TimeOut: ${request.method}")
    }
}
