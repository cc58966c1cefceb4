/*
 * Ends a pending set-auto-delete request with requestTimeOutError when no reply has come in time.
 * It reports the timeout on the emitter, cancels its own Timer, removes the request's id from
 * networkController.requests and logs the method name.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.SetAutoDelete

internal class SetAutoDeleteTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val days: Int,
    private val emitter: ObservableEmitter<SetAutoDelete.Response>
): TimerTask() {
    override fun run() {
        val response = ResponseModel<SetAutoDelete.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )
        response.result?.let {
            accountController.notifyUserAutoDelete(
                params = AutoDeleteNotify.Params(
                    autoDelete = AutoDeleteNotify.UserAutoDelete(
                        enabled = true,
                        days = days
                    )
                )
            )
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }
        // Cancelling from inside run lets this run finish but stops later tasks on the same Timer;
        // once the emitter has terminated, later onNext or tryOnError calls on it have no effect.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
