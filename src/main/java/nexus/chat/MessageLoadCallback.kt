/*
 * Handles the HTTP reply to a get-message request for one channel. Each outcome builds or parses a
 * ResponseModel. When its result holds messages, the first one goes to MessageUpsertBlock through
 * the core database runner. Failures, unsuccessful replies and decode errors all fall back to a
 * model that carries requestNetworkError.
 */
package nexus.chat

import java.io.IOException

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MessageLoadCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>, private val controller: MessageController, private val channelId: String) : Callback {
    /**
     * On a network failure it logs the exception and builds an error response in place of a parsed
     * one.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        response.result?.messages?.firstOrNull()?.apply {
            controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept as a string for both logging and parsing.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Only a successful status with a body is parsed; every other reply goes to the error
        // branch below.
        if (response.isSuccessful && responseBody != null) {
            // A parse that yields null is handled the same way as a network error.
            try {
                (networkController.core.json.adapter<ResponseModel<GetMessage.Response>>(MessageLoadResponseToken().type).fromJson(responseBody)
                    ?: ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)).result?.messages?.firstOrNull()?.apply {
                    controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
                }
            } catch (e: Exception) {
                Logger.log("${networkController.TAG}:decode", e, true)
                ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).result?.messages?.firstOrNull()?.apply {
                    controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
                }
            }
        } else {
            val resError = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            resError.result?.messages?.firstOrNull()?.apply {
                controller.core.database.run(MessageUpsertBlock(channelId, this, controller))
            }
        }
    }
}
