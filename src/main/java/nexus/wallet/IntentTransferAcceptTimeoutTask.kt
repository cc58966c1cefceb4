/*
 * Timer task that ends an IntentTransferAccept request with EndpointError.requestTimeOutError when
 * no reply came in time. It then stops its timer, removes the request id from the controller's
 * pending requests, and logs the timed-out method.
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
import nexus.wallet.methods.intent.transfer.IntentTransferAccept

internal class IntentTransferAcceptTimeoutTask(private val request: EndpointRequestType<*, *>,
                                       private val timer: Timer, private val controller: NetworkController,
                                       private val emitter: ObservableEmitter<IntentTransferAccept.Response>): TimerTask() {

    override fun run() {
        ResponseModel<IntentTransferAccept.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestTimeOutError).let {
            it.result?.let { success ->
                emitter.onNext(success)
                emitter.onComplete()
            }
            // tryOnError leaves an already terminated emitter alone, so a reply that won the race
            // is not followed by an undeliverable error.
            it.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
        // Cancelling the Timer stops any other tasks scheduled on it too, not just this one.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.tag, "TimeOut: ${request.method}")
    }
}
