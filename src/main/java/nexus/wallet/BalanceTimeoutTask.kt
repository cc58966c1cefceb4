package nexus.wallet

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.models.ProfileSourceObject
import java.util.Timer
import java.util.TimerTask

/**
 *
 * <h2>BalanceTimeoutTask</h2><br></br>
 * Timeout task for the balance request.
 *
 */
class BalanceTimeoutTask(
    // Request
    private val request: EndpointRequestType<*, *>,
    // Timer
    private val timer: Timer,
    // Network controller
    private val network: NetworkController,
    // Profile source id
    private val profileSourceId: String,
    // Observable emitter
    private val obs: ObservableEmitter<ProfileSourceObject>,
    // Wallet controller
    private val walletController: WalletController
): TimerTask() {
    /**
     * Fails the balance request with a timeout error and drops it from the pending requests.
     */
    override fun run() {
        // The result is null, so only the error branch runs and the stream fails with
        // requestTimeOutError.
        ResponseModel<ProfileSourceBalanceGet.Response>(
            request.method, request.id, request.version, null,
            EndpointError.requestTimeOutError).let {
            it.result?.let { result ->
                NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
            it.error?.let { error ->
                Logger.log(error)
                obs.onError(error) }
        }
        // Cancelling the timer discards every task still scheduled on it, not only this one.
        timer.cancel()
        // The request id is dropped here, so it is no longer held in the network controller's
        // requests.
        network.requests.remove(request.id)
        Log.e(network.tag, "TimeOut: ${request.method}")
    }
}
