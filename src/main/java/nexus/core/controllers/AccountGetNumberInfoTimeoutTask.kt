/*
 * A timer task that fails a pending account info request when its deadline passes. It sends a
 * requestTimeOutError response through the emitter and then cleans up the timer and the pending
 * request entry.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject

internal class AccountGetNumberInfoTimeoutTask(private val request: EndpointRequestType<*, *>,
                                               private val timer: Timer,
                                               private val networkController: NetworkController,
                                               private val controller: AccountController,
                                               private val emitter: ObservableEmitter<AccountObject>) : TimerTask() {

    /**
     * This runs on the Timer's background thread; tryOnError has no effect if the emitter is
     * already disposed, for example after a reply has completed it.
     */
    override fun run() {
        (ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)).also { response ->
            response.result?.also {
                controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
            }.also {
                response.error?.also {
                    emitter.tryOnError(it)
                }
            }
        }

        // Cancelling the timer discards any other tasks scheduled on it, and the request's entry
        // is then removed from requests by its id.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
