/*
 * Fires when a join request gets no answer in time and fails it with requestTimeOutError. It
 * settles the emitter through the same result/error dispatch as the response paths. Then it stops
 * its Timer and removes the request's id from the NetworkController's pending requests.
 */
package nexus.chat

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

internal class JoinRequestTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: ChannelController,
    private val channelId: String,
    private val emitter: ObservableEmitter<JoinRecipientToChannel.Response>
) : TimerTask() {

    override fun run() {
        val response = ResponseModel<JoinRecipientToChannel.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )

        response.result?.let {
            controller.core.database.run(
                JoinChannelTransaction(channelId, emitter, it, controller)
            )
        }

        response.error?.let {
            Logger.log(it)
            emitter.tryOnError(it)
        }

        // Cancelling the Timer discards any other task scheduled on it, but the running task still
        // finishes, so the removal and log below still run.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
