/*
 * Fires when a message-delete request gets no answer in time. It fails the waiting coroutine with
 * EndpointError.requestTimeOutError, stops the timer, drops the request from network.requests by
 * id and logs the method name as an error.
 */
package nexus.chat

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.message.MessageDelete
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class DeleteMessageTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val messageController: MessageController,
    private val cancellable: CancellableContinuation<MessageDelete.Response>,
    private val messageIds: Array<String>,
    private val channelId: String
) : TimerTask() {

    override fun run() {
        ResponseModel<MessageDelete.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError
        ).run {
            result?.let {
                messageController.core.database.run(
                    DeleteMessagesTransaction(
                        messageIds,
                        channelId,
                        messageController
                    )
                )
                cancellable.resume(it)
            }
            error?.let {
                Logger.log(it)
                cancellable.resumeWithException(it)
            }
        }
        // Cancelling the Timer discards every task still scheduled on it, not just this one. This
        // method runs on the timer's own thread, so the continuation above is also resumed from
        // that thread.
        timer.cancel()
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
