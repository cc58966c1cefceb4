/*
 * Runs when an intent-cancel request has waited too long. It logs a requestTimeOutError model
 * built from the request, cancels the timer, removes the request by id from the controller's
 * pending requests and writes an Android error log.
 */
package nexus.wallet

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.IntentCancel

class SendIntentCancelTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val intentId: String
) : TimerTask() {
    override fun run() {
        ResponseModel<IntentCancel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).let { response ->
            response.result?.let {
                Logger.log("sendIntentCancel", "Intent canceled: $intentId")
            }
            response.error?.let { Logger.log(it) }
            // Cancelling the timer stops any further tasks scheduled on it, so this timeout runs
            // at most once.
            timer.cancel()
            controller.requests.remove(request.id)
            Log.e(controller.TAG, "TimeOut: ${request.method}")
        }
    }
}
