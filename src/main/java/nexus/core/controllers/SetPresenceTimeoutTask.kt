/*
 * Fires when the presence request has waited too long. It emits a requestTimeOutError model to the
 * emitter, cancels its Timer, and removes the request's entry from network.requests by id.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPresence
import nexus.core.methods.publicmethods.PublicProfile

class SetPresenceTimeoutTask(
    private val request: EndpointRequestType<*, *>, private val timer: Timer,
    private val network: NetworkController,
    private val emitter: ObservableEmitter<SetPresence.Response>, private val accountId: String,
    private val accountController: AccountController
): TimerTask() {
    override fun run() {
        val response = ResponseModel<SetPresence.Response>(method = request.method, id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError)

        // Follows the same result path as the callbacks: the AccountController gets accountId's
        // presence before onNext runs.
        response.result?.let {
            accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                accountID = this@SetPresenceTimeoutTask.accountId
                presence = it.presence
            }))
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let { emitter.tryOnError(it) }
        // Cancelling discards any other tasks on this Timer; the running task still finishes the
        // steps that remain.
        timer.cancel()
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
