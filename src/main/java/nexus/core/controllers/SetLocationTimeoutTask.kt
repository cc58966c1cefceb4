/*
 * Fires when a SetLocation request outlives its Timer. It logs requestTimeOutError and signals it
 * to the emitter through onError. It then cancels the Timer, drops the request's id from
 * controller.requests and writes an Android error log with the method name.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLocation
import nexus.core.util.Logger

class SetLocationTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SetLocation.Response>,
) : TimerTask() {

    override fun run() {
        ResponseModel<SetLocation.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).run {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            error?.let {
                Logger.log(it)
                emitter.onError(it)
            }
        }
        // The emitter is settled before the Timer is cancelled and the pending entry removed, so
        // the subscriber receives the timeout first. Cancelling also discards any other task still
        // scheduled on this Timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
