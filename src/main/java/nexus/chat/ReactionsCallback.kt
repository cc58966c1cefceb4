/*
 * Handles the completion of a reactions HTTP call. A successful response with a body is decoded
 * into a ResponseModel using ReactionsResponseToken's type. A result in that model is applied
 * through MessageReactionsUpdater inside the database's run, and any error in the model is logged.
 * A network failure, a non-success status, a null body, a null decode or a thrown decode exception
 * each build a local ResponseModel carrying requestNetworkError and log it instead.
 */
package nexus.chat

import java.io.IOException
import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ReactionsCallback(
        private val network: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val messageController: MessageController,
        private val channelId: String,
        private val messageId: Long
        ) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${network.TAG}:onFailure", e, true)
        val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        // The updater runs only when the model has a non-null result.
        requestError.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
        val error = requestError.error
        if (error != null) {
            Logger.log(error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept here for both logging and decoding; a
        // missing body yields null.
        val responseBody = response.body?.string()
        Logger.log(network.TAG, "responseBody: $responseBody")
        // A non-success status or a null body skips decoding and goes to the requestNetworkError
        // branch below.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The token's generic type lets the adapter decode the nested response type rather
                // than an erased ResponseModel.
                val resType = ReactionsResponseToken().type
                val jsonAdapter = network.core.json.adapter<ResponseModel<GetMessageReactions.Response>>(resType)
                val responseDecoded = jsonAdapter.fromJson(responseBody)
                if (responseDecoded != null) {
                    // A decoded model can carry a result, an error or both, and each is handled on
                    // its own.
                    responseDecoded.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
                    val error = responseDecoded.error
                    if (error != null) {
                        Logger.log(error)
                    }
                } else {
                    // A body that decodes to null is reported the same way as a network error.
                    val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    requestError.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
                    val error = requestError.error
                    if (error != null) {
                        Logger.log(error)
                    }
                }
            } catch (e: Exception) {
                // Any exception during decoding is logged before falling back to the network error
                // model.
                Logger.log("${network.TAG}:decode", e, true)
                val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                requestError.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
                val error = requestError.error
                if (error != null) {
                    Logger.log(error)
                }
            }
        } else {
            val requestError = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            requestError.result?.let { checkNotNull(it) { return } }?.let { messageController.core.database.run(MessageReactionsUpdater(channelId, messageId, it, messageController)) }
            val error = requestError.error
            if (error != null) {
                Logger.log(error)
            }
        }
    }
}
