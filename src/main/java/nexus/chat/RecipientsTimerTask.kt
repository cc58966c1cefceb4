/*
 * Ends a GetRecipientsOfChannel request with EndpointError.requestTimeOutError when the timer
 * fires. It first emits the error through tryOnError, then cancels its timer and removes the
 * request's id from networkController.requests, and logs the timed-out method last.
 */
package nexus.chat

import nexus.chat.models.ChannelMemberObject
import nexus.core.controllers.account
import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

/**
 * GetRecipients method request [TimerTask].
 *
 * @param request [EndpointRequestType] request.
 * @param timer [Timer] timer.
 * @property networkController [NetworkController] network controller.
 * @property controller [ChannelController] channel controller.
 * @property emitter [ObservableEmitter] Rx emitter.
 */
internal class RecipientsTimerTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: ChannelController,
    private val emitter: ObservableEmitter<List<ChannelMemberObject>>
): TimerTask() {

    /**
     * Run the task.
     */
    override fun run() {
        // This runs on the Timer's background thread; if a response has already terminated the
        // emitter, tryOnError has no effect on the subscriber.
        val response =
            ResponseModel<GetRecipientsOfChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestTimeOutError
            )

        response.result?.let { result ->
            controller.core.account
                .getAccounts(
                    accountIds =
                    result.recipients.map { recipient -> recipient.accountID }.toTypedArray()
                )
                .subscribe(RecipientMembersConsumer(resp = result, emitter = emitter))
        }

        response.error?.let { error ->
            Logger.log(error)
            emitter.tryOnError(error)
        }

        // Timer.cancel discards any other tasks still scheduled on this timer and lets its thread
        // end; the task that is currently running is unaffected.
        timer.cancel()

        // The id is removed only after the error has been emitted, so networkController.requests
        // stops tracking this request once the caller has been told of the timeout.
        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
