/*
 * Fires once when a GetPlan-with-info request times out and resumes the awaiter with a
 * ResponseModel carrying requestTimeOutError rather than null. It then cancels its Timer, removes
 * the request id from controller.requests, and writes the timeout to the Android error log.
 */
package nexus.billing

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class GetPlanWithInfoTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val  continuation: CancellableContinuation<Any?>) :
    TimerTask() {
    override fun run() {
        val ModelTimeoutError =
            ResponseModel<GetPlan.Response>(request.method,request.id, request.version, error = EndpointError.requestTimeOutError)
        // There is no Logger call here; the error reaches the awaiter inside the model.
        ModelTimeoutError.apply { continuation.resume(this) }
        timer.cancel()
        controller.requests.remove(request.id);
        Log.e(controller.TAG, "TimeOut: ${request.method}");
    }
}
