/*
 * Runs when a SetTrusted request outlives its timer. It ends the subscriber's stream with
 * requestTimeOutError. It then cancels the whole Timer, which discards any other tasks scheduled
 * on it. Finally it removes request.id from controller.requests.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetTrusted

class SetTrustedTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SetTrusted.Response>
) : TimerTask() {
    override fun run() {
        val response = ResponseModel<SetTrusted.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        response.result?.also {
            emitter.onNext(it)
            emitter.onComplete()
        }
        // If a reply already terminated the emitter, tryOnError does nothing, so a late timeout
        // does not override it.
        response.error?.also(emitter::tryOnError)
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
