/*
 * Turns the HTTP outcome of a message delete request into events on an Rx emitter. A network
 * failure, an unsuccessful status, a missing body or a decode exception each builds a
 * ResponseModel with the request's method, id and version and a network error, while a decoded
 * body is used as it is. Every path then makes the same two independent checks. A present result
 * first asks the database to mark the messages deleted through RequestDeleteMessagesAction, then
 * emits it and completes. A present error is logged and passed to onError.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.chat.methods.message.MessageDelete
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class MessageDeleteCallback(
    private val networkController: NetworkController,
    private val request:           EndpointRequestType<*, *>,
    private val controller:        MessageController,
    private val emitter:           ObservableEmitter<MessageDelete.Response>,
    private val messageIds:        Array<String>,
    private val channelId:         String):
Callback {
    /**
     * OkHttp calls this when no response arrived at all, for example on a lost connection or a
     * cancelled call, so the only possible outcome is the network-error model.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        ResponseModel<MessageDelete.Response>(
            method  = request.method,
            id      = request.id,
            version = request.version,
            error   = EndpointError.requestNetworkError)
        .apply {
            // The local deletion is requested before onNext, so stored messages change only when
            // the server reports a result.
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
    }

    override fun onResponse(call: Call, response: Response) {
        // An OkHttp body can be consumed only once, so it is read into a string that serves both
        // the log line and decoding. A response without a body gives null here.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Decoding needs both a 2xx status and a body. For example, a 404 that carries a JSON body
        // is never decoded and goes to the else branch as a network error.
        if (response.isSuccessful && (responseBody != null))
            try {
                // Shadows the OkHttp response with the decoded model. A JSON null decodes to null
                // and is replaced by a network-error model.
                val response =
                    networkController
                        .core
                        .json
                        .adapter<ResponseModel<MessageDelete.Response>>(
                            MessageDeleteCallbackResponseType().type)
                    .fromJson(responseBody)
                        ?: ResponseModel(
                            method  = request.method,
                            id      = request.id,
                            version = request.version,
                            error   = EndpointError.requestNetworkError)
                response.apply {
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
            }
            catch (exception: Exception) {
                // This catches exceptions from decoding and also from the database call and
                // emitter calls inside the try, and every one of them is reported as a network
                // error.
                Logger.log("${networkController.TAG}:decode", exception, true)
                ResponseModel<MessageDelete.Response>(
                    method  = request.method,
                    id      = request.id,
                    version = request.version,
                    error   = EndpointError.requestNetworkError)
                .apply {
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
            }
        else
            ResponseModel<MessageDelete.Response>(
                method  = request.method,
                id      = request.id,
                version = request.version,
                error   = EndpointError.requestNetworkError)
            .apply {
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
    }
}
