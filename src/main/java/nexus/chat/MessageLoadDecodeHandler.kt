/*
 * Parses a raw get-message response string for one channel and stores its first message, if there
 * is one, through MessageUpsertBlock. A null string or a null parse yields a model with
 * requestDecodeError instead.
 */
package nexus.chat

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class MessageLoadDecodeHandler(private val request: EndpointRequestType<*, *>, private val networkController: NetworkController, private val controller: MessageController, private val channelId: String) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val response = responseData?.let { networkController.core.json.adapter<ResponseModel<GetMessage.Response>>(MessageLoadResponseToken2().type).fromJson(it) }
                ?: ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            response.result?.messages?.firstOrNull()?.apply {
                controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
            }
        } catch (e: Exception) {
            // Logs the exception message, or the exception itself when it has no message, together
            // with the request method. The final flag is false only for PostEndpointErrors
            // requests.
            Logger.log(networkController.TAG, (e.message
                    ?: e).toString(), request.method, request.method != PostEndpointErrors.method)
            // After a failure, the same error model is built and the same first-message step is
            // applied.
            ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).result?.messages?.firstOrNull()?.apply {
                controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
            }
        }
    }
}
