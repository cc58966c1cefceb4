/*
 * Ends a pending all-channels request when it fires. It resumes the waiting continuation with
 * requestTimeOutError, stops its timer and removes the request from the controller's requests map
 * by id.
 */
package nexus.chat

import nexus.chat.methods.chat.GetAllChannels
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class AllChannelsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<GetAllChannels.Response>>
) : TimerTask() {
    override fun run() {
        cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, error = EndpointError.requestTimeOutError))
        // Cancelling the Timer also discards every other task scheduled on it.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
