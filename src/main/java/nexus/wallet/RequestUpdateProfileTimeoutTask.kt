/*
 * Runs when a profile request has had no reply in time. It builds a model carrying
 * requestTimeOutError and routes it the same way the decode callback does. A present result goes
 * to ProfileUpdateRunner and a present error is logged. It then cancels its timer, removes the
 * request id from the network controller's pending requests and logs the timed-out method.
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
import nexus.wallet.methods.profile.ProfileGet

internal class RequestUpdateProfileTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val walletController: WalletController
): TimerTask() {
    override fun run() {
        val errorModel = ResponseModel<ProfileGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        errorModel.result?.let { resultSuccess ->
            NCPCore.getInstance().database.run(
                ProfileUpdateRunner(walletController, resultSuccess)
            )
        }
        errorModel.error?.let { errorType ->
            Logger.log("requestUpdateProfile", errorType)
        }

        // Cancelling discards any other tasks still scheduled on this timer; the running task
        // finishes normally.
        timer.cancel()
        // Removing the id ends the network controller's tracking of this request.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
