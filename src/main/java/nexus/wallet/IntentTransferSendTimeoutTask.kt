/*
 * Timer task that fails a pending intent transfer send when its wait runs out. When it runs, it
 * emits a model carrying EndpointError.requestTimeOutError through the same result and error
 * branches as the response paths. It then stops its timer and drops request.id from
 * controller.requests.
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
import nexus.wallet.methods.intent.transfer.IntentTransferSend

class IntentTransferSendTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<IntentTransferSend.Response>
) : TimerTask() {

    // Emits a timeout error and drops the pending request
    override fun run() {
        ResponseModel<IntentTransferSend.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        ).apply {
            result?.run {
                emitter.onNext(this)
                emitter.onComplete()
            }
            error?.run {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }

        // Timer.cancel discards every other task still scheduled on this timer, while the task
        // currently running finishes.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
