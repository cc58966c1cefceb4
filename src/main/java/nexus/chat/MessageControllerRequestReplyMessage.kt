/*
 * Fetches one message by id from a channel and stores it as the reply of a parent message. A
 * GetMessage request is wrapped in a RequestModel envelope and sent in one of two ways. Over HTTP
 * it is posted and handled by ReplyMessageResponseCallback. Over the socket it is tracked in the
 * network controller's requests map, guarded by a 30-second ReplyMessageTimeoutTask. There the
 * completion decodes the response and hands its first message to saveReply inside
 * core.database.run. Failures in either path are caught and logged.
 */
package nexus.chat

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import com.google.gson.reflect.TypeToken
import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString
import java.util.Timer
import java.util.UUID

/**
 * Returns once the request is enqueued or sent. The fetched reply is saved later by the callback
 * or the completion, not through a return value.
 */
internal fun requestReplyMessageCoroutine(
    messageController: MessageController,
    channelId: String,
    replyMessageId: String,
    parentMessageId: String
) {
    // Asks for exactly one message: the id array holds only replyMessageId, order is specific and
    // limit is 1. So firstOrNull below picks that message when the server returns it.
    val params = GetMessage.Params(
        channelId = channelId,
        id = arrayOf(replyMessageId),
        order = PublicMessage.MessageOrder.specific.name,
        limit = 1
    )
    val request = GetMessage(params)
    // The transport is chosen here, and the when below dispatches on it.
    val type = NetworkController.RequestType.SOCKET

    when (type) {
        NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
            try {
                // A fresh UUID is set before the envelope is built, so the JSON and
                // ReplyMessageResponseCallback carry the same id.
                request.id = UUID.randomUUID().toString()
                val requestObject = RequestModel<GetMessage.Params>(
                    id = request.id,
                    version = request.version,
                    method = request.method,
                    params = request.params
                )
                val json =
                    messageController.core.network.core.json.adapter<RequestModel<GetMessage.Params>>(
                        object : TypeToken<RequestModel<GetMessage.Params>>() {}.type
                    ).toJson(requestObject)
                Logger.log(messageController.core.network.TAG, "request: $json", false)
                // HTTP_DEFAULT takes headers from defaultConfig. The other HTTP types use
                // accountConfig, where the first flag is true only for HTTP_AUTH and the default
                // apiKey is passed along.
                val headers =
                    if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                        messageController.core.network.defaultConfig.getHeaders(false, true)
                    } else {
                        messageController.core.network.accountConfig.getHeaders(
                            type == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            messageController.core.network.defaultConfig.apiKey
                        )
                    }
                // The URL follows the same split as the headers, so a request uses one config for
                // both.
                val url =
                    if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                        messageController.core.network.defaultConfig.httpUrl
                    } else {
                        messageController.core.network.accountConfig.httpUrl
                    }
                // The call is enqueued rather than executed, so this function returns before any
                // response arrives. ReplyMessageResponseCallback gets the request plus channelId
                // and parentMessageId to save the reply.
                val call = messageController.core.network.apiClient.newCall(
                    Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                        .url(url)
                        .build()
                )
                call.enqueue(
                    ReplyMessageResponseCallback(
                        networkController = messageController.core.network,
                        request = request,
                        messageController = messageController,
                        channelId = channelId,
                        parentMessageId = parentMessageId
                    )
                )
            } catch (ex: Exception) {
                // Any failure while building or enqueuing the HTTP call lands here and is logged
                // under the ":encode" tag.
                Logger.log(messageController.core.network.TAG + ":encode", ex, true)
                val response = ResponseModel<GetMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestEncodeError
                )

                response.result?.messages?.firstOrNull()?.let {
                    messageController.core.database.run {
                        messageController.saveReply(
                            channelId = channelId,
                            parentMessageId = parentMessageId,
                            message = it
                        )
                    }
                }
            }
        }
        NetworkController.RequestType.SOCKET -> {
            try {
                // The socket path keeps the id the request already has, so the id in the JSON
                // matches the key used in requests below.
                val requestObject = RequestModel<GetMessage.Params>(
                    id = request.id,
                    version = request.version,
                    method = request.method,
                    params = request.params
                )

                val dataString =
                    messageController.core.network.core.json.adapter<RequestModel<GetMessage.Params>>(
                        object : TypeToken<RequestModel<GetMessage.Params>>() {}.type
                    ).toJson(requestObject)
                // The timeout is scheduled before the request is registered or sent.
                // ReplyMessageTimeoutTask fires after 1000 * 30 = 30000 ms unless the timer is
                // cancelled first.
                val timer = Timer()

                timer.schedule(
                    ReplyMessageTimeoutTask(
                        request,
                        timer,
                        messageController.core.network,
                        messageController,
                        channelId,
                        parentMessageId
                    ),
                    1000 * 30L
                )
                // Bundles the encoded bytes, the timer and the completion. The sent flag stays
                // false until the frame has been written to the socket.
                val wsRequest = NetworkController.WebSocketRequest(
                    id = request.id,
                    byteString = ByteString.of(*dataString.toByteArray()),
                    sent = false,
                    timeOut = timer,
                    completion = {
                        try {
                            // Fallback with no result, used when the socket delivers null or JSON
                            // that does not parse.
                            val decodeError = ResponseModel<GetMessage.Response>(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestDecodeError
                            )
                            // A missing or unparsable response is treated as a decode error
                            val json =
                                if (it == null) {
                                    decodeError
                                } else {
                                    messageController.core.network.core.json.adapter<ResponseModel<GetMessage.Response>>(
                                        object : TypeToken<ResponseModel<GetMessage.Response>>() {}.type
                                    ).fromJson(it) ?: decodeError
                                }
                            // Only the first decoded message is saved. An error response or an
                            // empty messages list saves nothing.
                            json.result?.messages?.firstOrNull()?.let { message ->
                                messageController.core.database.run {
                                    messageController.saveReply(
                                        channelId = channelId,
                                        parentMessageId = parentMessageId,
                                        message = message
                                    )
                                }
                            }
                        } catch (ex: Exception) {
                            // The last flag is false only when the request's method is
                            // PostEndpointErrors.method; every other method passes true.
                            Logger.log(
                                messageController.core.network.TAG,
                                ex.message ?: ex.toString(),
                                request.method,
                                request.method != PostEndpointErrors.method
                            )
                            val response = ResponseModel<GetMessage.Response>(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestDecodeError
                            )

                            response.result?.messages?.firstOrNull()?.let {
                                messageController.core.database.run {
                                    messageController.saveReply(
                                        channelId = channelId,
                                        parentMessageId = parentMessageId,
                                        message = it
                                    )
                                }
                            }
                        }
                    }
                )

                // Registered by id before the state check, so the request is kept even when it
                // cannot be sent yet.
                messageController.core.network.requests[request.id] = wsRequest
                // Unless the connection is SYNCED or CONNECTED, the request stays in requests with
                // sent = false and the function returns. The 30 s timer is already running at that
                // point.
                if (messageController.core.network.currentState != NetworkController.ConnectionState.SYNCED &&
                    messageController.core.network.currentState != NetworkController.ConnectionState.CONNECTED
                ) {
                    messageController.core.network.requests[request.id] = wsRequest
                    return
                }
                // After the frame is written, the entry is marked sent and stored again, so the
                // map reflects the sent state.
                messageController.core.network.socket.sendRequest(wsRequest.byteString)
                wsRequest.sent = true
                messageController.core.network.requests[request.id] = wsRequest
                Logger.log(messageController.core.network.TAG, "sendRequest: $dataString", false, Logger.LogType.Debug)
            } catch (ex: Exception) {
                // Failures while encoding, scheduling the timer or sending are logged with the
                // method name.
                Logger.log(
                    messageController.core.network.TAG,
                    ex.message ?: ex.toString(),
                    request.method,
                    true
                )
                val response = ResponseModel<GetMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestEncodeError
                )

                response.result?.messages?.firstOrNull()?.let {
                    messageController.core.database.run {
                        messageController.saveReply(
                            channelId = channelId,
                            parentMessageId = parentMessageId,
                            message = it
                        )
                    }
                }
            }
        }
    }
}
