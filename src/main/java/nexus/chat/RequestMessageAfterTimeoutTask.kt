/*
 * Fires when a message request has waited too long. It resolves the request's continuation through
 * the same filter, sort and database steps that the HTTP callback uses, but with a model built
 * around requestTimeOutError. Afterwards it stops its timer, removes the request's id from the
 * network controller's request table and logs the method that timed out.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicMessage
import nexus.chat.models.MessageObject
import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

// Fails the pending request with a timeout error and drops it from the request table.
internal class RequestMessageAfterTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val includeMessage: Boolean,
    private val sortByDesc: Boolean,
    private val controller: MessageController,
    private val cancellableContinuation: CancellableContinuation<List<MessageObject>>,
    private val messageId: Long,
    private val channelId: String
): TimerTask() {
    /**
     * Runs on the Timer's background thread, so the continuation is resumed from that thread
     * rather than from the caller's.
     */
    override fun run() {
        val response = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        response.result?.let { r ->
            if (r.messages.isNotEmpty()) {
                val res = if (includeMessage) {
                    r.messages.toMutableList()
                } else {
                    val list = r.messages.toMutableList()
                    list.removeAll(RequestMessageBeforeIdFilter(messageId))
                    list
                }
                // Uses the same numeric id ordering as the callback: ids 7, 2 and 10 sorted
                // ascending become 2, 7, 10.
                val resp = if (sortByDesc) res.sortedByDescending { m -> m.id.toLong() } else res.sortedBy { m -> m.id.toLong() }
                try {
                    controller.core.database.run(MessageAfterRunAction(channelId, sortByDesc, resp, messageId, controller, cancellableContinuation))
                } catch (e: Exception) {
                    Logger.log("MessageController", e, true)
                    cancellableContinuation.resumeWithException(e)
                }
            } else {
                cancellableContinuation.resume(listOf())
            }
        }
        response.error?.let {
            Logger.log(it)
            cancellableContinuation.resumeWithException(it.throwable)
        }
        // Cancelling a Timer stops the whole timer, so any other task scheduled on it is discarded
        // as well; the task that is running now still finishes.
        timer.cancel()
        // The request's entry is removed by its id only after the continuation has been resolved.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
