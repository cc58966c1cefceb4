/*
 * When its timer fires, logs a timeout error for a pending WrongDevice request under the
 * SessionController tag, cancels the timer and drops the request from the controller's pending
 * requests before logging the timeout.
 */
package nexus.core.controllers

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.WrongDevice
import nexus.core.util.Logger

internal class WrongDeviceTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
) : TimerTask() {
    override fun run() {
        ResponseModel<WrongDevice.Response>(
            id = request.id,
            method = request.method,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).let { response ->
            response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
            response.error?.let{ Logger.log("SessionController", it) }
        }
        // Timer.cancel discards every other task still scheduled on this timer, not just this one.
        timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.tag, "TimeOut: ${request.method}")
    }
}
