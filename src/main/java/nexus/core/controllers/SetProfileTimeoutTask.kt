/*
 * Ends a SetProfile request that got no answer in time by reporting requestTimeOutError to its
 * emitter. When it runs on the timer's thread, it emits from a fresh timeout model and cancels the
 * timer it was scheduled on. It then removes the request's entry from the controller's pending
 * requests by id and logs the method name.
 */
package nexus.core.controllers

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetProfile
import nexus.core.methods.publicmethods.PublicProfile

internal class SetProfileTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<SetProfile.Response>,
    private val accountID: String,
    private val accountController: AccountController) : TimerTask() {

    override fun run() {
        val response = ResponseModel<SetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        response.result?.let {
            val publicProfile = PublicProfile()
            publicProfile.accountID = accountID
            publicProfile.firstName = it.profile.firstname
            publicProfile.lastName = it.profile.lastname
            publicProfile.username = it.profile.username
            publicProfile.avatar = it.profile.avatar
            accountController.accountUpdates(arrayOf(publicProfile))
            emitter.onNext(it)
            emitter.onComplete()
        }

        response.error?.let {
            // If a response already completed the emitter, tryOnError does nothing, so a timeout
            // that fires late has no effect on subscribers.
            emitter.tryOnError(it)
        }

        // Timer.cancel discards every task still scheduled on this timer and lets its thread end.
        timer.cancel()
        // The entry is removed by request id, so the controller no longer tracks this request once
        // it has timed out.
        networkController.requests.remove(request.id)
        Log.e(networkController.tag, "TimeOut: ${request.method}")
    }
}
