/*
 * Handles the raw response of a message-reactions request and feeds an RxJava emitter. The JSON is
 * decoded into a ResponseModel. On success, the reacting account IDs are looked up, combined with
 * the reactions by ReactionAccountsMapper and pushed to the emitter through
 * ReactionAccountsEmitter. An error field is logged and sent to the emitter. The account lookup
 * subscription is kept in messageController.bag.
 */
package nexus.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.core.models.AccountObject
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ReactionsFullGetResponseHandler(private val request: EndpointRequestType<*, *>,
                                      private val networkController: NetworkController,
                                      private val messageController: MessageController,
                                      private val emitter: ObservableEmitter<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>>) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Used when responseData is null or the decoder returns null, so a missing body
            // reaches the emitter as requestDecodeError.
            val defaultResponse = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            val response = responseData?.let {
                val type = ReactionsResponseToken().type
                val adapter = networkController.core.json.adapter<ResponseModel<GetMessageReactions.Response>>(type)
                adapter.fromJson(it)
            } ?: defaultResponse
            // Result and error are checked independently, so a response carrying both would emit
            // the accounts and also an error. tryOnError keeps an error from being delivered to an
            // emitter that is already disposed.
            response.result?.let { result ->
                messageController.bag.add(getAccount(messageController.core).getAccounts(result.reactions.map { reaction -> reaction.accountID }.toTypedArray())
                        .map(ReactionAccountsMapper(result))
                        .subscribe(ReactionAccountsEmitter(emitter), Consumer<Throwable> { emitter.tryOnError(it) }))
            }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        } catch (ex: Exception) {
            // Logs the failure with a final flag that is false only when this request is itself
            // PostEndpointErrors.
            Logger.log(networkController.TAG, ex.message
                    ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            // The fallback model only carries the decode error, so it is reported to the emitter
            val response = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            response.result?.let { result ->
                messageController.bag.add(getAccount(messageController.core).getAccounts(result.reactions.map { reaction -> reaction.accountID }.toTypedArray())
                        .map(ReactionAccountsMapper(result))
                        .subscribe(ReactionAccountsEmitter(emitter), Consumer<Throwable> { emitter.tryOnError(it) }))
            }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
