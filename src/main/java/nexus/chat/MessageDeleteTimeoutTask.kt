/*
 * Runs when a message delete request gets no reply in time. It reports a timeout-error model on
 * the Rx emitter, cancels its timer, and drops the request by id from the network controller's
 * pending requests.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.message.MessageDelete
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

internal class MessageDeleteTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: MessageController,
    private val emitter: ObservableEmitter<MessageDelete.Response>,
    private val messageIds: Array<String>,
    private val channelId: String):
TimerTask() {
    override fun run() {
        ResponseModel<MessageDelete.Response>(
            method  = request.method,
            id      = request.id,
            version = request.version,
            error   = EndpointError.requestTimeOutError)
        .apply {
            // Result and error are checked just as in the other handlers, so local deletion
            // happens only if the model holds a result.
            result?.also { result ->
                controller.core.database.run(RequestDeleteMessagesAction(messageIds, channelId, controller))
                emitter.onNext(result)
                emitter.onComplete()
            }
            error?.also { error ->
                Logger.log(error)
                emitter.onError(error)
            }
        }
        // Cancelling a java.util.Timer also discards any other tasks still scheduled on it.
        // Removing the entry takes this id out of the pending requests.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
