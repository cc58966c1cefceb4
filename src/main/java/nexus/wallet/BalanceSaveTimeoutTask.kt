/*
 * Fires when a balance request has waited too long. It reports EndpointError.requestTimeOutError
 * through the same result-then-error handling as BalanceSaveCallback, so the error is logged and a
 * save happens only if the model carries a result.
 */
package nexus.wallet

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

class BalanceSaveTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val networkController: NetworkController,
        private val profileSourceId: String,
        private val controller: WalletController

) : TimerTask() {

    override fun run() {
        ResponseModel<ProfileSourceBalanceGet.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).run {
            result?.run {
                NCPCore.instance.database.run(
                        BalanceSaver(profileSourceId, this, controller)
                )
            }
            error?.run(Logger::log)
        }
        // Cancels the whole Timer, not only this task, so nothing else scheduled on it will run.
        // The entry for this request id is then removed from networkController.requests.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
