package nexus.chat

import java.util.Timer
import java.util.UUID
import nexus.chat.methods.chat.ChannelAction
import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Builds channel requests and dispatches them either over the socket, tracked in network.requests
 * with a timeout, or as an HTTP POST.
 */
class ChannelController: AnyController() {

    //##########################################################################
    //                          Request Messages
    //##########################################################################
    fun requestChannelAction (channelId: String, action: PublicMessage.MessageAction) {
        // The action is sent by its enum constant name, so renaming a MessageAction constant
        // changes the wire value.
        val request = ChannelAction(ChannelAction.Params(channelId, action.name))
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // A fresh UUID is set before encoding, so the JSON body and the HTTP
                    // callback's request carry the same id.
                    request.id = UUID.randomUUID().toString()

                    val body =
                        core.network.core!!.json.adapter<RequestModel<ChannelAction.Params>>(
                            ChannelActionTypeToken().type
                        ).toJson(
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        )
                    Logger.log(core.network.TAG, "request: $body", false)

                    // HTTP_DEFAULT takes headers and URL from defaultConfig; the other HTTP types
                    // use accountConfig, with auth headers only for HTTP_AUTH and the apiKey taken
                    // from defaultConfig.
                    val headers = if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                        core.network.defaultConfig!!.getHeaders(false, true) to core.network.defaultConfig!!.httpUrl
                    } else {
                        core.network.accountConfig!!.getHeaders(
                            requestType == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            core.network.defaultConfig!!.apiKey
                        ) to core.network.accountConfig!!.httpUrl
                    }

                    core.network.apiClient!!.newCall(Request.Builder().headers(headers.first).post(
                        RequestBody.create(MediaType.parse("UTF-8"), body)).url(headers.second).build()).enqueue(ChannelActionHttpCallback(core.network, request))
                } catch (e: Exception) {
                    Logger.log("${core.network.TAG}:encode", e, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp = ResponseModel<ChannelAction.Response>(request.method, request.id, request.version, null, responseError)
                    resp.error?.let { Logger.log(it) }

                }
            }
            NetworkController.RequestType.SOCKET -> {
                val network = core.network
                try {
                    val body = network.core!!.json.adapter<RequestModel<Any?>>(
                        ChannelActionSocketRequestType().type
                    ).toJson(RequestModel(request.id, request.version, request.method, request.params))
                    // Each request gets its own Timer, which is passed both to the timeout task
                    // and to the stored WebSocketRequest.
                    val timer = Timer()
                    // fails the request when no reply arrives in time
                    timer.schedule(ChannelActionTimeout(request, timer, network), (timeOut * 1000))
                    val requestModel = NetworkController.WebSocketRequest(request.id, ByteString.of(*body.toByteArray()), false,timer, ChannelActionReply(request, network))
                    // set the request
                    network.requests[request.id] = requestModel
                    // The request is sent only in SYNCED or CONNECTED state; otherwise it stays in
                    // the map with sent = false.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket!!.sendRequest(requestModel.byteString)
                        // The sent flag is set only after sendRequest returns without throwing.
                        requestModel.sent = true
                        network.requests[request.id] = requestModel // update model
                        Logger.log(network.TAG, "sendRequest: $body", false, Logger.LogType.Debug)
                    } else {
                        network.requests[request.id] = requestModel // update model
                    }
                } catch (e: Exception) {
                    // A serialization or send failure is only logged; an error response is built
                    // to log its error, and no reply or callback object is invoked.
                    Logger.log(network.TAG, e.message ?: e.toString(), request.method, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp =ResponseModel<ChannelAction.Response>(request.method, request.id, request.version, null, responseError)
                    resp.error?.let { Logger.log(it) }
                }
            }
            else -> {
            }
        }
    }

    fun requestGetChannel (channelId: String) {
        // The single channelId is wrapped in a one-element array, which is the form the params
        // expect.
        val request = GetChannel(GetChannel.Params(arrayOf(channelId)))
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // A fresh UUID is set before encoding, so the JSON body and the HTTP
                    // callback's request carry the same id.
                    request.id = UUID.randomUUID().toString()

                    val body =
                        core.network.core!!.json.adapter<RequestModel<GetChannel.Params>>(
                            GetChannelTypeToken().type
                        ).toJson(
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        )
                    Logger.log(core.network.TAG, "request: $body", false)

                    // HTTP_DEFAULT takes headers and URL from defaultConfig; the other HTTP types
                    // use accountConfig, with auth headers only for HTTP_AUTH and the apiKey taken
                    // from defaultConfig.
                    val headers = if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                        core.network.defaultConfig!!.getHeaders(false, true) to core.network.defaultConfig!!.httpUrl
                    } else {
                        core.network.accountConfig!!.getHeaders(
                            requestType == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            core.network.defaultConfig!!.apiKey
                        ) to core.network.accountConfig!!.httpUrl
                    }

                    core.network.apiClient!!.newCall(Request.Builder().headers(headers.first).post(
                        RequestBody.create(MediaType.parse("UTF-8"), body)).url(headers.second).build()).enqueue(GetChannelHttpCallback(core.network, request, this))
                } catch (e: Exception) {
                    Logger.log("${core.network.TAG}:encode", e, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp = ResponseModel<GetChannel.Response>(request.method, request.id, request.version, null, responseError)
                    resp.result?.let { core.database.run(GetChannelStore(this, it)) }
                    resp.error?.let { Logger.log(it) }

                }
            }
            NetworkController.RequestType.SOCKET -> {
                val network = core.network
                try {
                    val body = network.core!!.json.adapter<RequestModel<Any?>>(
                        GetChannelSocketRequestType().type
                    ).toJson(RequestModel(request.id, request.version, request.method, request.params))
                    val timer = Timer()
                    // fails the request when no reply arrives in time
                    timer.schedule(GetChannelTimeout(request, timer, network, this), (timeOut * 1000))
                    val requestModel = NetworkController.WebSocketRequest(request.id, ByteString.of(*body.toByteArray()), false,timer, GetChannelReply(request, network, this))
                    // set the request
                    network.requests[request.id] = requestModel
                    // The request is sent only in SYNCED or CONNECTED state; otherwise it stays in
                    // the map with sent = false.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket!!.sendRequest(requestModel.byteString)
                        requestModel.sent = true
                        network.requests[request.id] = requestModel // update model
                        Logger.log(network.TAG, "sendRequest: $body", false, Logger.LogType.Debug)
                    } else {
                        network.requests[request.id] = requestModel // update model
                    }
                } catch (e: Exception) {
                    Logger.log(network.TAG, e.message ?: e.toString(), request.method, true)
                    val responseError = EndpointError.requestEncodeError
                    val resp = ResponseModel<GetChannel.Response>(request.method, request.id, request.version, null, responseError)
                    resp.result?.let { core.database.run(GetChannelStore(this, it)) }
                    resp.error?.let { Logger.log(it) }

                }
            }
            else -> {
            }
        }
    }
}
