/*
 * Timer task that, when it fires, fails a pending reaction request with a timeout error, then
 * stops its Timer and removes the request id from network.requests.
 */
package nexus.chat

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.message.ReactionMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger

class ReactionRequestTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val controller: MessageController,
    private val channelId: String,
    private val messageId: Long,
    private val observer: ObservableEmitter<ReactionMessage.Response>,
    private val action: PublicMessage.Reaction.Action,
    private val reaction: String,
): TimerTask() {
    override fun run() {
        // Built with a null result argument and requestTimeOutError, like the models made on the
        // other failure paths.
        val response: ResponseModel<ReactionMessage.Response> =
            ResponseModel<ReactionMessage.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestTimeOutError
            )
        response.result?.let {
            controller.core.database.run(
                ReactionDatabaseUpdate(
                    channelId = channelId,
                    messageId = messageId,
                    observer = observer,
                    action = action,
                    controller = controller,
                    reaction = reaction
                )
            )
        }
        response.error?.let {
            Logger.log(it)
            // tryOnError does nothing if the observer has already terminated, e.g. when a real
            // response arrived first.
            observer.tryOnError(it)
        }
        // Cancels the whole Timer, not just this task, so nothing else scheduled on it will run.
        timer.cancel()
        network.requests.remove(request.id)
        // Written to the Android log after cleanup, naming the request method.
        Log.e(
            network.TAG,
            "TimeOut: ${request.method}"
        )
    }
}
