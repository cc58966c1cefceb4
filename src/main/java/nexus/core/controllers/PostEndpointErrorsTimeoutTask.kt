/*
 * Runs when the endpoint-error report times out. It logs requestTimeOutError, cancels the timer
 * and removes request.id from controller.requests. There is no subscriber to notify, so the
 * timeout appears only in the Android log.
 */
package nexus.core.controllers

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors

class PostEndpointErrorsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
) : TimerTask() {

    override fun run() {
        val response = ResponseModel<PostEndpointErrors.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError)
        response.result?.let {
        }
        response.error?.let {
            Log.e("TAG", "postEndpointErrors: ${it.message}")
        }
        // Timer.cancel lets this running task finish but stops every other task scheduled on the
        // same timer.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
