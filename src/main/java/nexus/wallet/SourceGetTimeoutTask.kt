/*
 * Runs when a source request outlives its timer. It emits requestTimeOutError, cancels the timer,
 * removes the request id from the controller's requests and logs the timeout.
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
import nexus.wallet.methods.source.SourceGet

class SourceGetTimeoutTask (
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<SourceGet.Response>
) : TimerTask() {
    
    override fun run() {
        ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError).run {
            result?.let { emitter.onNext(it); emitter.onComplete() }
            error?.let { Logger.log(it); emitter.tryOnError(it) }
        }
        // Cancelling drops every other task still scheduled on this Timer. The error is emitted
        // before cleanup, so subscribers learn of the timeout before the request entry is removed.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
