/*
 * A one-shot TimerTask that ends a pending GetPlan request when its timer fires. It logs a
 * requestTimeOutError and resumes the awaiter with null. It then cancels the Timer, removes the
 * request id from controller.requests, and writes the timeout to the Android error log.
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
import nexus.core.util.Logger

internal class GetPlanTimeoutTask(private val request: EndpointRequestType<*, *>,private val timer: Timer,private val controller: NetworkController,private val  continuation: CancellableContinuation<Any?>) :
    TimerTask() {
    override fun run() {
        val ModelTimeoutError =
            ResponseModel<GetPlan.Response>(request.method,request.id, request.version, error = EndpointError.requestTimeOutError)
        ModelTimeoutError.result?.apply { continuation.resume(this) }
        ModelTimeoutError.error?.apply {  Logger.log("requestGetPlan", this)
            continuation.resume(null) }
        // Cancelling discards any other tasks still scheduled on this Timer and lets its thread
        // end.
        timer.cancel()
        controller.requests.remove(request.id);
        Log.e(controller.TAG, "TimeOut: ${request.method}");
    }
}
