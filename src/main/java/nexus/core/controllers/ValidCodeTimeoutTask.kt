/*
 * Runs when a Timer fires before a ValidCode request has been settled. It emits
 * requestTimeOutError on the emitter, cancels the timer that scheduled it, and removes the
 * request's id from controller.requests. The removal happens after the error has been emitted.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ValidCode

internal class ValidCodeTimeoutTask(
    private val request:EndpointRequestType<*, *>,
    private val timer:Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<ValidCode.Response>
):
    TimerTask(){
    override fun run(){
        val response = ResponseModel<ValidCode.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )
        response.result?.let{
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let{
            emitter.tryOnError(it)
        }
        // Cancelling the Timer discards any other task still queued on it and lets its background
        // thread end.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG,"TimeOut: ${request.method}")
    }
}
