/*
 * Runs when the current-account request outlives its timer. It checks a model carrying only the
 * request's method, id, version and requestTimeOutError the same way as a decoded response. It
 * then cancels the timer, removes the request's entry and logs the timeout.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.models.AccountObject

import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile

internal class CurrentAccountTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<AccountObject>
) : TimerTask() {
    override fun run() {
        ResponseModel<GetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).result?.let { result ->
            result.profile?.let {
                NCPCore.instance.database.run(
                    SaveProfileAction(
                        controller = accountController,
                        profile = it,
                        emitter = emitter
                    )
                )
            } ?: emitter.onError(AccountController.AccountErrors.currentAccountSettingsNotFound.error)
        }
        // A second, identical model is built for the error check; onError here fails the emitter
        // with currentAccountNotFound.
        ResponseModel<GetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).error?.let {
            emitter.onError(AccountController.AccountErrors.currentAccountNotFound.error)
        }
        // Cancelling from inside run is allowed; this task finishes and the timer runs nothing
        // further.
        timer.cancel()
        // Removes the pending entry keyed by this request id from the controller's requests.
        networkController.requests.remove(request.id)
        Log.e(this.networkController.TAG, "TimeOut: ${request.method}")
    }
}
