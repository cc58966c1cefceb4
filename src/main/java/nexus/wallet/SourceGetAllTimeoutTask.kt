/*
 * A timer task that ends a pending SourceGetAll request with requestTimeOutError when it fires. It
 * fails the emitter through tryOnError, cancels its Timer, removes the request id from
 * controller.requests and logs the method.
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
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGetAll

class SourceGetAllTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<Array<String>>
) : TimerTask() {
    override fun run() {
        // The result is null, so only the error branch runs. tryOnError does nothing if a response
        // already settled the emitter or the subscriber disposed.
        ResponseModel<SourceGetAll.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            result = null,
            error = EndpointError.requestTimeOutError
        ).apply {
            result?.let {
                emitter.onNext(it.sources)
                emitter.onComplete()
            }
            error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
        // Timer.cancel stops every task still scheduled on this timer, not only this one.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
