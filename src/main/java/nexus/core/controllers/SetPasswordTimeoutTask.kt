/*
 * Runs when a SetPassword request has waited too long. It fails the emitter with
 * EndpointError.requestTimeOutError, cancels the Timer that scheduled it, and removes the
 * request's id from networkController.requests. If the emitter has already terminated, tryOnError
 * drops the timeout silently.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPassword

class SetPasswordTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<SetPassword.Response>
) : TimerTask() {

    override fun run() {

        ResponseModel<SetPassword.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            result = null,
            error = EndpointError.requestTimeOutError
        ).let {
            it.result?.let { result ->
                emitter.onNext(result)
                emitter.onComplete()
            }
            it.error?.let { error ->
                emitter.tryOnError(error)
            }
        }

        // Cancelling the Timer discards any other tasks still queued on it but does not stop this
        // run. Its thread therefore ends once this method returns.
        timer.cancel()

        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: ${request.method}")

    }

}
