/*
 * Runs on a java.util.Timer when a log-out request has waited too long without a reply. It fails
 * the emitter with requestTimeOutError, or logs the account out and emits if the model holds a
 * result. It then cancels the timer and drops the pending entry from networkController.requests by
 * request id.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.LogOut

class LogOutTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val sessionController: SessionController,
    private val emitter: ObservableEmitter<LogOut.Response>
) : TimerTask() {
    override fun run() {

        ResponseModel<LogOut.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).apply {
            result?.let { response ->
                if (sessionController.core.currentAccount != null) {
                    sessionController.core.logout(sessionController.core.currentAccount!!, false)
                }
                emitter.onNext(response)
                emitter.onComplete()
            }
            error?.let {
                emitter.tryOnError(it)
            }
        }

        // cancel() stops the whole Timer, including any other tasks scheduled on it.
        timer.cancel()

        // The pending request is removed by request.id after the emitter is settled.
        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
