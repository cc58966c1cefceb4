/*
 * A TimerTask that ends an IntentGet request as timed out. It emits
 * EndpointError.requestTimeOutError, cancels its Timer, drops request.id from controller.requests
 * and logs the method at error level. The error goes out before the entry is removed. If a
 * response already terminated the emitter, tryOnError delivers nothing more.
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
import nexus.wallet.methods.intent.IntentGet

class IntentGetTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<IntentGet.Response>
) : TimerTask() {
    override fun run() {
        ResponseModel<IntentGet.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).let { response ->
            response.result?.let { result ->
                emitter.onNext(result)
                emitter.onComplete()
            }

            response.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
        // Timer.cancel throws away every task still scheduled on this Timer, not only this one.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
