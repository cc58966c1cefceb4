/*
 * A TimerTask that, when its timer fires, fails the Boolean availability emitter with
 * requestTimeOutError, cancels that timer and removes the request id from the controller's pending
 * requests, then logs the method name.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.CheckAvailability

/** Reports a timeout error to the emitter and drops the pending request. */
internal class CheckAvailabilityTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<Boolean>,
) : TimerTask() {

    override fun run() {

        ResponseModel<CheckAvailability.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).also { response ->

            response.result?.let {
                emitter.onNext(it.exists)
                emitter.onComplete()
            }
            // tryOnError has no effect if the stream already ended, so a timer firing after a real
            // response emits nothing.
            response.error?.let { emitter.tryOnError(it) }
        }



        // Timer.cancel discards every other task still scheduled on this timer; called from inside
        // a task, it lets this run finish.
        this.timer.cancel()
        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: " + request.method)

    }

}
