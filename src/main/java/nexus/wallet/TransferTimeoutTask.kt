/*
 * Timer job that ends a transfer request left unanswered, emitting the timeout error to the
 * subscriber.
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
import nexus.wallet.methods.transfer.TransferGet

// Fails the pending request with a timeout error and drops it from the controller's pending requests.
internal class TransferTimeoutTask (private val request: EndpointRequestType<*, *>, private val timer: Timer,
                                private val controller: NetworkController, private val emitter: ObservableEmitter<Any>)
                                : TimerTask() {

    override fun run() {
        val response = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
            EndpointError.requestTimeOutError)

        response.result?.let { emitter.onNext(it); emitter.onComplete() }
        // tryOnError stays quiet if the emitter was already terminated, for example by a response
        // that arrived first.
        response.error?.let {
            Logger.log(it)
            emitter.tryOnError(it)
        }

        // Cancelling stops this Timer's thread and discards its scheduled tasks, so it cannot be
        // reused afterwards.
        timer.cancel()
        // Pending entries are keyed by request id, so this drops only the timed-out request.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: "+request.method)
    }
}
