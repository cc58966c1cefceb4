/*
 * Runs on the Timer's thread when a message-status request has not finished in time, and fails the
 * emitter with EndpointError.requestTimeOutError. After emitting, it stops the timer, removes the
 * request's entry from networkController.requests by id, and then logs the timeout.
 */
package nexus.chat

import nexus.core.models.AccountObject
import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.message.GetMessageStatus
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class MessageSeenTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val networkController: NetworkController,
        private val controller: MessageController,
        private val emitter: ObservableEmitter<HashMap<AccountObject, Int>>
) : TimerTask() {
    override fun run() {
        val response: ResponseModel<GetMessageStatus.Response> = ResponseModel(
                method = request.method,
                id     = request.id,
                version= request.version,
                error  = EndpointError.requestTimeOutError
        )
        response.result?.apply {
            val accounts = hashMapOf<AccountObject, Int>()
            controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(
                    SeenAccountsConsumer(this, emitter, accounts),
                    SeenAccountsErrorConsumer(emitter)
            )
        }
        response.error?.apply {
            Logger.log(this)
            emitter.tryOnError(this)
        }
        // cancel() ends the whole Timer, not just this task. Any other tasks scheduled on it are
        // discarded and it accepts no new ones, though this running task still finishes.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.tag, "TimeOut: ${request.method}")
    }
}
