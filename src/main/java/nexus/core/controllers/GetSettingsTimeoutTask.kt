/*
 * Reports a GetSettings request as timed out when its timer fires. It builds a response tagged
 * requestTimeOutError with the request's method, id and version, and passes it through the same
 * result-notify and error-log handling as GetSettingsCallback. It then cancels the timer and
 * removes the request id from network.requests.
 */
package nexus.core.controllers

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetSettings
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.util.Logger

/**
 * Executes time out/ missing response scenario for Get Settings request
 */
class GetSettingsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val controller: AccountController
) : TimerTask() {
    override fun run() {
        val decodeErrorResponse = ResponseModel<GetSettings.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError
        )
        decodeErrorResponse.result?.let {
            controller.notifyUserSettings(
                SyncSettingsNotify.Params(
                    it.id,
                    it.voip,
                    it.network,
                    it.user,
                    it.app
                )
            )
        }
        decodeErrorResponse.error?.let {
            Logger.log("requestGetSettings", it)
        }
        // Timer.cancel discards every task still scheduled on this Timer, so the Timer should
        // serve only this request.
        timer.cancel()
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
