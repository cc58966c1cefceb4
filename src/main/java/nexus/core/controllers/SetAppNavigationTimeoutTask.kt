/*
 * Runs when the Timer fires for a setAppNavigation request that got no reply in time. It resumes
 * the waiting coroutine with null through a requestTimeOutError model. It then stops the timer and
 * drops the request id from the controller's requests.
 */
package nexus.core.controllers

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.Logger

class SetAppNavigationTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val obs: CancellableContinuation<SetAppNavigation.Response?>
): TimerTask() {

    override fun run() {
        ResponseModel<SetAppNavigation.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).run {
            result?.also(obs::resume)
            error?.also {
                Logger.log("setAppNavigation", it)
                obs.resume(null)
            }
        }
        // cancel() discards every other task still scheduled on this Timer and ends its thread
        // after this run.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
