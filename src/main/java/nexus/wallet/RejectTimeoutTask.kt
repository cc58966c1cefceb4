/*
 * Runs when a reject request has gone unanswered. It fails the emitter with
 * EndpointError.requestTimeOutError, then stops the Timer and removes request.id from
 * controller.requests.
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
import nexus.wallet.methods.intent.transfer.IntentTransferReject

class RejectTimeoutTask(private val request: EndpointRequestType<*, *>,
                         private val timer: Timer,
                         private val controller: NetworkController,
                         private val emitter: ObservableEmitter<IntentTransferReject.Response>):
    TimerTask() {

    override fun run() {
        val responseModel = ResponseModel<IntentTransferReject.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        responseModel.result?.apply {
            emitter.onNext(this)
            emitter.onComplete()
        }

        responseModel.error?.apply {
            Logger.log(this)
            emitter.tryOnError(this)
        }

        // Called from inside the task, cancel makes this the Timer's last run and discards any
        // other tasks scheduled on it; the emitter is signalled before the request entry is
        // removed.
        timer.cancel()
        controller.requests.remove(request.id)
        // Written straight to Android's log, separately from Logger.
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
