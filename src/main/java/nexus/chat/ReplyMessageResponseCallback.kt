/*
 * OkHttp callback for a single-message fetch that writes the fetched message into its parent
 * message as a reply. A successful response with a body is decoded into
 * ResponseModel<GetMessage.Response>. Its first message goes to ReplyMessageUpdate, which runs
 * through messageController.core.database. Network failures, non-successful statuses and decode
 * exceptions are logged and fall back to a response carrying requestNetworkError and no result.
 */
package nexus.chat

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ReplyMessageResponseCallback(private val networkController: NetworkController,
                                   private val request: EndpointRequestType<*, *>,
                                   private val messageController: MessageController,
                                   private val channelId: String,
                                   private val parentMessageId: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val defaultResponse = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        defaultResponse.result?.messages?.firstOrNull()?.also {
            messageController.core.database.run(ReplyMessageUpdate(channelId, parentMessageId, it, messageController))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val defaultResponse = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        // The body can be read only once and string() consumes it, so json is kept for both the
        // log line and the decoding.
        val json = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $json")
        // A non-2xx status or a missing body skips decoding entirely, so no payload from such a
        // response is ever parsed.
        if (response.isSuccessful && json != null) {
            try {
                val type = ReplyMessageDecodeTypeToken().type
                val adapter = networkController.core.json.adapter<ResponseModel<GetMessage.Response>>(type)
                val result = adapter.fromJson(json) ?: defaultResponse
                // Only the first message is applied; an empty or null messages list writes
                // nothing.
                result.result?.messages?.firstOrNull()?.also {
                    messageController.core.database.run(ReplyMessageUpdate(channelId, parentMessageId, it, messageController))
                }
            } catch (ex: Exception) {
                Logger.log("${networkController.TAG}:decode", ex, true)
                defaultResponse.result?.messages?.firstOrNull()?.also {
                    messageController.core.database.run(ReplyMessageUpdate(channelId, parentMessageId, it, messageController))
                }
            }
        } else {
            defaultResponse.result?.messages?.firstOrNull()?.also {
                messageController.core.database.run(ReplyMessageUpdate(channelId, parentMessageId, it, messageController))
            }
        }
    }
}
