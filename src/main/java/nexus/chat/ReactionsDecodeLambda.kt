/*
 * Decodes a raw reactions response string into a ResponseModel and applies it. A result in that
 * model is written to the message through MessageReactionsUpdater inside the database's run, and
 * any error is logged. A null string or a null decode falls back to a model carrying
 * requestDecodeError.
 */
package nexus.chat

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ReactionsDecodeLambda(
        private val request: EndpointRequestType<*, *>,
        private val network: NetworkController,
        private val messageController: MessageController,
        private val channelId: String,
        private val messageId: Long
) : Function1<String?, Unit> {
    override operator fun invoke(responseData: String?): Unit {
        try {
            // Prepared up front so that missing input and a null decode share the same fallback.
            val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            val responseDecoded: ResponseModel<GetMessageReactions.Response>
            if (responseData != null) {
                val type = ReactionsResponseTokenAlt().type
                val jsonAdapter = network.core.json.adapter<ResponseModel<GetMessageReactions.Response>>(type)
                responseDecoded = jsonAdapter.fromJson(responseData) ?: requestError
            } else responseDecoded = requestError
            responseDecoded.result?.let { t -> messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, t, messageController)) }
            val error = responseDecoded.error
            if (error != null) {
                Logger.log(error)
            }
        } catch (e: Exception) {
            // The last argument is false only when the failing request is the PostEndpointErrors
            // method itself. The message falls back to the exception's text when it has no
            // message.
            Logger.log(network.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            // After a thrown exception, the same requestDecodeError model is built and logged.
            val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            requestError.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
            val error = requestError.error
            if (error != null) {
                Logger.log(error)
            }
        }
    }
}
