/*
 * A timer task that fires when a profile-source removal has had no reply in time. It builds a
 * ResponseModel with requestTimeOutError and a null result, so obs receives only the error,
 * through tryOnError. It then cancels its Timer, removes the request's entry from the network
 * controller's pending requests map, and logs the timeout.
 */
package nexus.wallet

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Intent
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove
import java.util.Timer
import java.util.TimerTask

internal class ProfileSourceRemoveTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val walletController: WalletController,
    private val profileSource: String,
    private val obs: ObservableEmitter<Intent>) : TimerTask() {
    // Reports a timeout error and drops the pending request
    override fun run() {
        // Because the result is null, the database action below never runs from this task.
        val response: ResponseModel<IntentProfileSourceRemove.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        response.result?.let {
            walletController.core.currentAccount?.also { currentAccount ->
                NCPCore.instance.database.run(ProfileSourceRemoveAction(currentAccount, profileSource, obs, it, walletController))
            }
        }
        response.error?.let {
            Logger.log(it)
            obs.tryOnError(it)
        }
        // Timer.cancel stops the whole timer, which also discards any other tasks still scheduled
        // on it.
        timer.cancel()
        // The pending request is keyed by request.id, so the entry is removed by that id.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
