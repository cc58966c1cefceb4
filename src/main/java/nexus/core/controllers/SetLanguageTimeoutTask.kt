/*
 * Runs when a SetLanguage request outlives its timer. It logs a requestTimeOutError model, cancels
 * the Timer, removes the request's id from controller.requests and writes an Android error log
 * naming the method.
 */
package nexus.core.controllers

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLanguage
import nexus.core.util.Logger

class SetLanguageTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
) : TimerTask() {

    override fun run() {
        ResponseModel<SetLanguage.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).run {
            result?.let {
            }
            error?.let {
                Logger.log(it)
            }
        }
        // Timer.cancel discards every task still scheduled on this Timer. Calling it from inside a
        // running task lets this run finish.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
