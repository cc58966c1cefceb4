/*
 * Ends a pending set-email request with requestTimeOutError when no reply has arrived in time. It
 * then cancels its Timer, removes the request's id from networkController.requests and logs the
 * method.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetEmail

internal class SetEmailTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<SetEmail.Response>
): TimerTask() {
    override fun run() {
        val response = ResponseModel<SetEmail.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )
        response.result?.let {
            accountController.requestGetProfile(null)
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }
        // Cancelling inside run lets this run finish but stops any tasks still scheduled on this
        // Timer.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
