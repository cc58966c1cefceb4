/*
 * Timer task that, when its delay elapses, ends a waiting profile request with a
 * requestTimeOutError model built from the request's method, id and version. It then stops the
 * timer and drops the pending-request entry.
 */
package nexus.core.controllers

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

class RequestTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<GetProfile.Response>>
) : TimerTask() {

    override fun run() {
        cancellableContinuation.resume(
            ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestTimeOutError
            )
        )
        // Timer.cancel discards every task still scheduled on this timer; the request is then
        // removed from networkController.requests by its id.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
