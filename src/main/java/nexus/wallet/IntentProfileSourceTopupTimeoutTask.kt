/*
 * Runs on the Timer's thread and ends a pending top-up request with requestTimeOutError.
 * tryOnError does nothing if the emitter has already finished, so a reply that arrived first wins.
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
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup

class IntentProfileSourceTopupTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<IntentProfileSourceTopup.Response>
) :
    TimerTask() {
    override fun run() {
        ResponseModel<IntentProfileSourceTopup.Response>(request.method, request.id, request.version,
            error = EndpointError.requestTimeOutError ,result = null).apply {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }

        // Cleanup comes after the error is emitted. cancel() stops this timer and drops any other
        // tasks scheduled on it, and removing the id takes the request out of
        // networkController.requests.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }

}
