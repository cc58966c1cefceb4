/*
 * Builds a GetMessageReactions request for one message in a channel and sends it through the
 * network controller. The request type is set to SOCKET here. The HTTP branches serialize the
 * request with a new UUID id and post it through OkHttp. The socket branch stores a
 * WebSocketRequest in the shared con.requests map, along with a 30-second timer and a decode
 * lambda. Encoding failures are logged as requestEncodeError.
 */
package nexus.chat

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import java.util.Timer
import java.util.UUID

import nexus.chat.methods.message.GetMessageReactions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import okio.ByteString

internal suspend fun MessageController.requestMessageReactions(messageId: Long, channelId: String) {
    // messageId is sent as a string, and byAccountId is always true for this call.
    val request = GetMessageReactions(GetMessageReactions.Params(messageId.toString(), channelId, byAccountId = true))
    core.network.let { con ->
        NetworkController.RequestType.SOCKET.let { reqType ->
            when(reqType) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // Each HTTP call gets a fresh random id, which is written back onto the
                        // request so that ReactionsCallback receives the same id.
                        val id = UUID.randomUUID().toString()
                        request.id = id
                        val requestModel = RequestModel(request.id, request.version, request.method, request.params)
                        // The type token keeps the generic Params type, so the adapter can
                        // serialize the nested params.
                        val adapter = con.core.json.adapter<RequestModel<GetMessageReactions.Params>>(ReactionsRequestType().type)
                        val json = adapter.toJson(requestModel)
                        Logger.log(con.TAG, "request: $json", false)
                        // HTTP_DEFAULT uses the default config's headers; the other two types use
                        // the account config, with the first flag true only for HTTP_AUTH and the
                        // default API key passed along.
                        val headers: Headers =
                            if(reqType == NetworkController.RequestType.HTTP_DEFAULT)
                                con.defaultConfig.getHeaders(false, true)
                            else
                                con.accountConfig.getHeaders(reqType == NetworkController.RequestType.HTTP_AUTH, true, con.defaultConfig.apiKey)
                        val requestBuilder = Request.Builder()
                            .headers(headers)
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                        // The URL follows the same rule as the headers: the default config for
                        // HTTP_DEFAULT, the account config otherwise.
                        val apiRequest = requestBuilder
                            .url(if(reqType == NetworkController.RequestType.HTTP_DEFAULT) con.defaultConfig.httpUrl else con.accountConfig.httpUrl).build()
                        // The call is enqueued, so this returns at once and ReactionsCallback
                        // handles the reply.
                        con.apiClient.newCall(apiRequest).enqueue(ReactionsCallback(con, request, this, channelId, messageId))
                    } catch(e: Exception) {
                        Logger.log(con.TAG + ":encode", e, true)
                        // The response carries requestEncodeError, so the error branch below logs
                        // it.
                        val response = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, error = EndpointError.requestEncodeError)
                        response.result?.let { result ->
                            core.database.run(MessageReactionsUpdater(channelId, messageId, result, this))
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        // Unlike the HTTP branch, this branch generates no new id; request.id is
                        // used as it stands.
                        val requestModel = RequestModel(request.id, request.version, request.method, request.params)
                        val adapter = con.core.json.adapter<RequestModel<GetMessageReactions.Params>>(ReactionsRequestTypeAlt().type)
                        val json = adapter.toJson(requestModel)
                        // The timer fires ReactionsTimeoutTask after 30 s (1000 × 30 ms). The
                        // same timer is stored in the WebSocketRequest.
                        val timer = Timer()
                        timer.schedule(ReactionsTimeoutTask(request, timer, con, this, channelId, messageId), 1000L*30)
                        // The payload is the JSON's UTF-8 bytes, and sent starts as false; the
                        // timer and decode lambda travel with the entry.
                        val wsRequest = NetworkController.WebSocketRequest(request.id, ByteString.of(*json.toByteArray(Charsets.UTF_8)), false, timer,
                            ReactionsDecodeLambda(request, con, this, channelId, messageId))
                        // The entry is keyed by request.id and stored before any send, so it is
                        // held whether or not the socket is ready.
                        con.requests[request.id] = wsRequest
                        // The request is sent now only in a SYNCED or CONNECTED state; in any
                        // other state the entry stays in the map with sent still false.
                        if (con.currentState == NetworkController.ConnectionState.SYNCED || con.currentState == NetworkController.ConnectionState.CONNECTED) {
                            con.socket.sendRequest(wsRequest.byteString)
                            wsRequest.sent = true
                            con.requests[request.id] = wsRequest
                            Logger.log(con.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            con.requests[request.id] = wsRequest
                        }
                    } catch(e: Exception) {
                        // Socket encode failures are logged with the method name and then reported
                        // as requestEncodeError, as in the HTTP branch.
                        Logger.log(con.TAG, e.message ?: e.toString(), request.method, true)
                        val response = ResponseModel<GetMessageReactions.Response>(request.method, request.id, request.version, null, EndpointError.requestEncodeError)
                        response.result?.let { result ->
                            core.database.run(MessageReactionsUpdater(channelId, messageId, result, this))
                        }
                        response.error?.let { err ->
                            Logger.log(err)
                        }
                    }
                }
            }
        }
    }
}
