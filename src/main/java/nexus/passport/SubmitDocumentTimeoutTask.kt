/*
 * Fires when a SubmitDocument request has waited too long: it emits requestTimeOutError through
 * the same result/error checks as the other handlers, then tears down its timer and the
 * controller's pending entry.
 */
package nexus.passport

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.passport.methods.SubmitDocument

internal class SubmitDocumentTimeoutTask (
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SubmitDocument.Response>
):TimerTask(){
    override fun run() {
        ResponseModel<SubmitDocument.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        ).apply {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            error?.let { emitter.tryOnError(it) }
        }

        // Cancelling the Timer discards any other tasks scheduled on it; the request is then
        // dropped from controller.requests by its id.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
