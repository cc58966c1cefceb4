/*
 * Timer task that gives up on a plan-assets request when its timer fires.
 */
package nexus.billing

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanAssets
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume

internal class RequestPlanAssetsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<ProfilePlanAssets.Response>>
) : TimerTask() {

    override fun run() {

        // The caller receives requestTimeOutError with the request's method, id and version. The
        // timer is then stopped, and the pending request.id entry is dropped from
        // controller.requests.
        cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestTimeOutError))
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: " + request.method)

    }

}
