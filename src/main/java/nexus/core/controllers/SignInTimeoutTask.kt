/*
 * Runs when a Timer fires for a sign-in request that has not yet been settled. It emits
 * requestTimeOutError through tryOnError, cancels the timer that scheduled it, and removes the
 * request's id from controller.requests.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SignIn

internal class SignInTimeoutTask(
    private val request:EndpointRequestType<*, *>,
    private val timer:Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SignIn.Response>
):
    TimerTask(){
    override fun run(){
        val response = ResponseModel<SignIn.Response>(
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
        // Timer.cancel also drops any other task still scheduled on this timer and lets its thread
        // end.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG,"TimeOut: ${request.method}")
    }
}
