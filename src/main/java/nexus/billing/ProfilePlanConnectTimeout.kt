package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.util.Logger

/**
 * When it fires, the pending connect fails with requestTimeOutError; the timer is stopped and the
 * request is removed from the pending requests.
 */
class ProfilePlanConnectTimeout(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ProfilePlanConnect.Response?>
) : TimerTask() {

    override fun run() {
        Logger.log("requestProfilePlanConnect", EndpointError.requestTimeOutError)
        continuation.resumeWithException(EndpointError.requestTimeOutError)
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
