/*
 * Runs when the timer delay elapses and answers the get-descriptions call with a time-out model,
 * which the error branch logs and turns into an empty array.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.common.Descriptions
import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

/**
 * Time-out task of the get-descriptions request.
 * Resumes with the time-out error result, stops the timer and drops the pending request.
 */
class GetDescriptionsTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val continuation: CancellableContinuation<Array<Descriptions>>) : TimerTask() {

    override fun run() {
        var response = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        response.result?.let {
            continuation.resume(it.descriptions)
        }
        response.error?.let {
            Logger.log("requestGetDescriptions", it)
            continuation.resume(emptyArray())
        }
        // The continuation is resumed first. Cancelling the timer then discards any further tasks
        // on it, and removing the entry keyed by the request id clears it from the controller's
        // request table.
        timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }

}
