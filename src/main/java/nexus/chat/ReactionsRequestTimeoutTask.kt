/*
 * Runs when a reactions request outlives its deadline. It builds a response carrying
 * requestTimeOutError and reports it to the emitter with tryOnError. It then cancels the owning
 * Timer, removes the pending request from networkController.requests by its id, and logs the
 * timed-out method.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class ReactionsRequestTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController, private val controller: MessageController,
                                  private val emitter: ObservableEmitter<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>>): TimerTask() {
    override fun run() {
        ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError).also { response ->
            response.result?.let { result ->
                controller.bag.add(controller.core.getAccount().getAccounts(result.reactions.map { it.accountID }.toTypedArray())
                        .map(ReactionAccountsMapper(result))
                        .subscribe(ReactionAccountsEmitter(emitter), Consumer { emitter.onError(it) }))
            }
            response.error?.let { error ->
                Logger.log(error)
                // tryOnError is used because the emitter may already be finished or disposed by
                // the time the timer fires.
                emitter.tryOnError(error)
            }
        }
        // Cancelling the Timer discards any other tasks still scheduled on it and ends its thread
        // once this task returns.
        timer.cancel()
        // Removing the entry keyed by request.id takes the request out of the controller's pending
        // map.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }
}
