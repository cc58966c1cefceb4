/*
 * Fires when a cancel-transfer request has waited too long. It signals requestTimeOutError on the
 * emitter, stops the timer, drops the request from the controller's pending requests by id and
 * logs the method name.
 */
package nexus.wallet

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferCancel
import java.util.Timer
import java.util.TimerTask

/**
 * Handles timeout cancellation of Wallet Cancel Transaction Request.
 *
 * EXTENDS: TimerTask
 */
class CancelTimeoutTask (private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val emitter: ObservableEmitter<IntentTransferCancel.Response>) : TimerTask() {
    override fun run() {
        val response: ResponseModel<IntentTransferCancel.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        var result: IntentTransferCancel.Response? = response.result
        if(result != null) {
            emitter.onNext(result)
            emitter.onComplete()
        }
        var error: EndpointError? = response.error
        if(error != null) {
            Logger.log(error)
            emitter.tryOnError(error)
        }
        // Cancelling the Timer discards all of its scheduled tasks, not only this one.
        timer.cancel()
        // Removal happens after the emitter is signalled, so the pending entry keyed by request.id
        // exists until the timeout has been reported.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
