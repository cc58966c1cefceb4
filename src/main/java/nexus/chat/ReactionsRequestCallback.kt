/*
 * Handles the HTTP reply for a message-reactions request. On a successful body, it decodes a
 * ResponseModel through the core JSON adapter. Any result has its reactions' account IDs looked up
 * through the account controller, mapped by ReactionAccountsMapper and delivered by
 * ReactionAccountsEmitter. That subscription is kept in controller.bag. A network failure,
 * non-success status, missing body, null decode or thrown exception each becomes a
 * requestNetworkError response, and every error reaches the emitter through tryOnError.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

import java.io.IOException

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.models.AccountObject
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The emitter receives a list of maps, each pairing an AccountObject with that account's reaction.
 */
class ReactionsRequestCallback(private val networkController: NetworkController,
                               private val request: EndpointRequestType<*, *>,
                               private val controller: MessageController,
                               private val emitter: ObservableEmitter<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>>): Callback {
    /**
     * OkHttp calls this when the call could not complete, such as on a connection failure or
     * cancellation, so no body exists and a requestNetworkError model is built locally.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).also { response ->
            response.result?.let { result ->
                controller.bag.add(controller.core.getAccount().getAccounts(result.reactions.map { it.accountID }.toTypedArray())
                        .map(ReactionAccountsMapper(result))
                        .subscribe(ReactionAccountsEmitter(emitter), Consumer { emitter.onError(it) }))
            }
            response.error?.let { error ->
                Logger.log(error)
                // tryOnError does not route the error to the global RxJava handler when the
                // downstream is already disposed.
                emitter.tryOnError(error)
            }
        }
    }
    /**
     * Four outcomes are handled: a decoded model, a decode that yields null, an exception while
     * decoding, and a non-success or bodiless reply.
     */
    override fun onResponse(call: Call, response: Response) {
        // The OkHttp body can be read only once, so the string is captured here and used for both
        // logging and decoding.
        response.body?.string().also { responseBody ->
            Logger.log(networkController.TAG, "responseBody: $responseBody")
            // A null body, or any status outside 200–299, skips decoding and goes to the else
            // branch below.
            if(response.isSuccessful && responseBody != null) {
                try {
                    // The anonymous TypeToken subclass keeps the full generic type, so the adapter
                    // decodes the nested GetMessageReactions.Response rather than an erased
                    // ResponseModel.
                    val resType = object: TypeToken<ResponseModel<GetMessageReactions.Response>>(){}.type
                    val jsonAdapter: JsonAdapter<ResponseModel<GetMessageReactions.Response>> = networkController.core.json.adapter(resType)
                    // fromJson returns null when the body is the JSON literal null, which sends
                    // control to the elvis branch.
                    jsonAdapter.fromJson(responseBody)?.also { result ->
                        result.result?.let { input ->
                            controller.bag.add(controller.core.getAccount().getAccounts(input.reactions.map { it.accountID }.toTypedArray())
                                    .map(ReactionAccountsMapper(input))
                                    .subscribe(ReactionAccountsEmitter(emitter), Consumer { emitter.tryOnError(it) }))
                        }
                        // An error field sent by the server is checked independently of result, so
                        // if both are present, both paths run.
                        result.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    } ?: ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).also { result ->
                        result.result?.let { input ->
                            controller.bag.add(controller.core.getAccount().getAccounts(input.reactions.map { it.accountID }.toTypedArray())
                                    .map(ReactionAccountsMapper(input))
                                    .subscribe(ReactionAccountsEmitter(emitter), Consumer { emitter.onError(it) }))
                        }
                        result.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }
                } catch (ex: Exception) {
                    // Anything thrown inside the try lands here, whether from malformed JSON or
                    // from setting up the account lookup.
                    Logger.log(networkController.TAG + ":decode", ex, true)
                    ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).also { result ->
                        result.result?.let { input ->
                            controller.bag.add(controller.core.getAccount().getAccounts(input.reactions.map { it.accountID }.toTypedArray())
                                    .map(ReactionAccountsMapper(input))
                                    .subscribe(ReactionAccountsEmitter(emitter), Consumer { emitter.onError(it) }))
                        }
                        result.error?.let { err ->
                            Logger.log(err)
                            emitter.tryOnError(err)
                        }
                    }
                }
            } else ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).also { result ->
                result.result?.let { input ->
                    controller.bag.add(controller.core.getAccount().getAccounts(input.reactions.map { it.accountID }.toTypedArray())
                            .map(ReactionAccountsMapper(input))
                            .subscribe(ReactionAccountsEmitter(emitter), Consumer { emitter.onError(it) }))
                }
                result.error?.let { err ->
                    Logger.log(err)
                    emitter.tryOnError(err)
                }
            }
        }
    }
}
