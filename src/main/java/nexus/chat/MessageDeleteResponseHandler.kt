/*
 * Decodes a raw response string for a message delete request and reports it on an Rx emitter. A
 * null string, or one that decodes to null, falls back to a model carrying a decode error with the
 * request's method, id and version. A present result first requests the local deletion through
 * RequestDeleteMessagesAction, then emits and completes, and a present error is logged and
 * emitted. Any exception is logged, may be sent upstream, and is answered with a fresh
 * decode-error model.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.message.MessageDelete
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import nexus.core.methods.system.PostEndpointErrors

internal class MessageDeleteResponseHandler(
    private val request:           EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller:        MessageController,
    private val emitter:           ObservableEmitter<MessageDelete.Response>,
    private val messageIds:        Array<String>,
    private val channelId:         String):
(String?) -> Unit {
    override fun invoke(responseData: String?) {
        // Exceptions from decoding, from the database call and from the emitter all end in the
        // catch below.
        try {
            ResponseModel<MessageDelete.Response>(
                method  = request.method,
                id      = request.id,
                version = request.version,
                error   = EndpointError.requestDecodeError)
            .run {
                // Falls back to the decode error when there is no data or it decodes to null
                (responseData?.let { responseData ->
                    networkController
                        .core
                        .json
                        .adapter<ResponseModel<MessageDelete.Response>>(
                            MessageDeleteResponseType().type)
                        .fromJson(responseData)
                } ?: this)
            }
            .apply {
                // The deletion is requested before subscribers are told, which keeps the same
                // order as the exception path further down.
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
            // send is false only when the failing method is PostEndpointErrors itself.
            Logger.log(
                 tag             = networkController.TAG,
                 message         = exception.message ?: exception.toString(),
                 method          = request.method,
                 send = request.method != PostEndpointErrors.method)
            // A new decode-error model is built here because the one from the try block is out of
            // scope. Its error branch is what signals subscribers.
            ResponseModel<MessageDelete.Response>(
                method  = request.method,
                id      = request.id,
                version = request.version,
                error   = EndpointError.requestDecodeError)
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
}
