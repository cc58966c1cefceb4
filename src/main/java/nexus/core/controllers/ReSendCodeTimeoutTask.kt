/*
 * Runs on the Timer's thread once a ReSendCode request outlives its deadline and reports
 * EndpointError.requestTimeOutError through the emitter. The signal is emitted before the timer is
 * cancelled and the request id is removed from networkController.requests.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ReSendCode

class ReSendCodeTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<ReSendCode.Response>
) : TimerTask() {
    override fun run() {
        // TimeOut
        ResponseModel<ReSendCode.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).also { response ->
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            // If a response has already terminated the emitter, tryOnError delivers nothing, so a
            // late timeout is dropped.
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
        // Because cancel is called from inside its own task, this run is the last one the timer
        // performs.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
