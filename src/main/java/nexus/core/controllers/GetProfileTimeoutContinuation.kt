/*
 * Timer task that fires once the wait runs out. It resumes a pending GetProfile call with
 * EndpointError.requestTimeOutError, stops its timer, removes the request's entry from
 * controller.requests by id and logs the timeout.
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

class GetProfileTimeoutContinuation(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>>) : TimerTask() {
  override fun run() {
    continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestTimeOutError))
    // Timer.cancel also discards any other tasks still scheduled on this timer.
    timer.cancel()
    controller.requests.remove(request.id)
    Log.e(controller.TAG, "TimeOut: " + request.method)
  }

}
