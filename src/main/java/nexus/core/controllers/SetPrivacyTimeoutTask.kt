/*
 * Timer task that ends a stalled privacy request. It emits a requestTimeOutError model, cancels
 * its Timer so no further tasks run on it, removes the request id from network.requests and logs
 * the method.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPrivacy

class SetPrivacyTimeoutTask(
    private val request: EndpointRequestType<*, *>, private val timer: Timer,
    private val network: NetworkController,
    private val emitter: ObservableEmitter<SetPrivacy.Response>
): TimerTask() {
    override fun run() {
        val response = ResponseModel<SetPrivacy.Response>(method = request.method, id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError)

        response.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        // tryOnError returns quietly if a response already terminated the emitter before the timer
        // fired.
        response.error?.let { emitter.tryOnError(it) }
        timer.cancel()
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
