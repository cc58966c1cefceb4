/*
 * Runs when a ResetApplication request has waited too long. It signals the emitter with a
 * requestTimeOutError model, using the same result-then-error pattern as the other
 * ResetApplication handlers. It then shuts down its own timer and drops the pending request entry.
 */
package nexus.passport

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.passport.methods.ResetApplication
import java.util.Timer
import java.util.TimerTask

class ResetApplicationTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val networkController: NetworkController,
        private val emitter: ObservableEmitter<Any>
): TimerTask() {
    override fun run() {
        val response = ResponseModel<ResetApplication.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestTimeOutError
        )
        response.result?.run {
            NCPCore.instance.database.run(ResetApplicationStatusUpdate(this))
            emitter.onNext(this)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }
        // Cancelling the timer from inside its own task lets this run finish but discards any
        // other tasks scheduled on that timer. The request is then removed from requests by its
        // id.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(
                networkController.TAG,
                "TimeOut: ${request.method}"
        )
    }
}
