/*
 * On timeout it logs an UpdatePushToken requestTimeOutError. It then cancels the whole Timer, so
 * nothing else scheduled on it runs. It removes request.id from controller.requests and writes a
 * timeout line to the Android log. No subscriber is notified, because this request has no emitter.
 */
package nexus.core.controllers

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.UpdatePushToken
import nexus.core.util.Logger

class UpdatePushTokenTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController
) : TimerTask() {
    override fun run() {
        val response = ResponseModel<UpdatePushToken.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        response.result?.also {
        }
        response.error?.also(Logger::log)
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
