package nexus.chat

import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController.ConnectionState.CONNECTED
import nexus.core.controllers.NetworkController.ConnectionState.SYNCED
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.RequestType.HTTP
import nexus.core.controllers.NetworkController.RequestType.HTTP_AUTH
import nexus.core.controllers.NetworkController.RequestType.HTTP_DEFAULT
import nexus.core.controllers.NetworkController.RequestType.SOCKET
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Wraps the network layer's callback-based channel requests in suspending functions. The two
 * request methods report failures differently: requestAllPaged returns an empty array, and
 * requestRemoteChannels throws.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused") class ChannelController : AnyController() {




    /**
     *  Request All Channels Paged
     *
     */
    private suspend fun requestAllPaged(fromId: String, count: Int): Array<PublicChannel> =
        suspendCancellableCoroutine<ResponseModel<GetAllChannelsPaged.Response>> { obs ->

            val req = GetAllChannelsPaged(GetAllChannelsPaged.Params(fromId, count))
            // The continuation `obs` is handed to whichever callback or timeout task fires for
            // this request. The encode-error path in the catch block resumes it directly.
            val network = core.network
            val type = SOCKET
            val timeOut = 30L
            when (type) {
                HTTP, HTTP_DEFAULT, HTTP_AUTH -> {
                    try {
                        // Only this path assigns a fresh id. The socket path keys
                        // `network.requests` with `req.id` as it came from the request object.
                        req.id = UUID.randomUUID().toString()
                        val encoded = network.core.json.adapter<RequestModel<*>>(requestAllPagedHttpType()).toJson(
                            RequestModel(req.id, req.version, req.method, req.params)
                        )
                        Logger.log(network.TAG, "request: $encoded", false)

                        val headers: Headers
                        val url: String
                        // HTTP_DEFAULT requests use the default configuration instead of the account's
                        if (RequestType.HTTP_DEFAULT == type) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        }
                        else {
                            // Auth headers are requested only when the type is HTTP_AUTH. The
                            // default config's apiKey is passed even though account headers are
                            // used.
                            headers = network.accountConfig.getHeaders(type == HTTP_AUTH, true, network.defaultConfig.apiKey)
                            url = network.accountConfig.httpUrl
                        }

                        network.apiClient.newCall(Request.Builder()
                            .headers(headers)
                            .post(RequestBody.create(MediaType.parse("UTF-8"), encoded))
                            .url(url)
                            .build())
                            .enqueue(requestAllPagedHttpCallback(network, req, obs))
                    }
                    catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        obs.resume(ResponseModel(req.method, req.id, req.version, error = EndpointError.requestEncodeError))
                    }
                }
                SOCKET -> {
                    // Encode the request
                    try {
                        val decode = network.core.json.adapter<RequestModel<*>>(requestAllPagedSocketType()).toJson(
                            RequestModel(req.id, req.version, req.method, req.params)
                        )

                        // Schedule a timeout task for the request
                        val timer = Timer()
                        // The timeout is given in seconds and Timer expects milliseconds, so 30L
                        // becomes 30000 ms.
                        timer.schedule(requestAllPagedTimeoutTask(req, timer, network, obs), timeOut * 1000)

                        // Create the [WebSocketRequest] object
                        val webSocketRequest = WebSocketRequest(req.id, ByteString.of(*decode.toByteArray()), false, timer, requestAllPagedSocketCallback(req, network, obs))

                        // Save the socket request
                        network.requests[req.id] = webSocketRequest

                        // In case we are not connected, we do not attempt to send the request
                        if (network.currentState != SYNCED && network.currentState != CONNECTED) {
                            network.requests[req.id] = webSocketRequest
                            // The coroutine stays suspended with `sent` still false. From here,
                            // `obs` is reachable only through the stored socket callback and the
                            // timeout task.
                            return@suspendCancellableCoroutine
                        }

                        // Attempt to send the decoded request
                        network.socket.sendRequest(webSocketRequest.byteString)
                        // `sent` is set only after sendRequest returns. If sendRequest throws, the
                        // catch block resumes with requestEncodeError.
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        Logger.log(network.TAG, "sendRequest: $decode", false, Logger.LogType.Debug)

                    } catch (ex: Exception) {
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                        // This resumes normally with an error model rather than throwing. The
                        // `let` below then turns it into an empty array.
                        obs.resume(ResponseModel(req.method, req.id, req.version, null, EndpointError.requestEncodeError))
                    }
                }
                else -> {}
            }


        }.let { response ->
            response.result?.channels ?: run {
                // A null result gives an empty array, so callers cannot tell a failed request from
                // a page with no channels. The error appears only in the log.
                Logger.log("requestAllPaged", "error, ${response.error?.toString() ?: "null"}")
                arrayOf()
            }
        }

    /**
     *  Search Local Channels
     *
     *  [text] Search text
     *  [limit] Limit
     *
     */
    suspend fun searchLocalChannels(text: String, limit: Int = 15): List<ChannelObject> =
        core.database.runInTransaction(searchLocalChannelsTransaction(text, limit))




    /**
     * Unlike requestAllPaged, this returns the channels directly, and a failure reaches the caller
     * as an exception.
     */
    suspend fun requestRemoteChannels(channelIds: Array<String>): List<PublicChannel> = suspendCancellableCoroutine { obs ->

        val req = GetChannel(GetChannel.Params(channelIds))
        val network = core.network
        // Both methods use the same 30-second timeout and the same state check before sending.
        val type = SOCKET
        val timeOut = 30L
        when (type) {
            HTTP, HTTP_DEFAULT, HTTP_AUTH -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val encoded = network.core.json.adapter<RequestModel<*>>(remoteChannelsHttpType()).toJson(
                        RequestModel(req.id, req.version, req.method, req.params)
                    )
                    Logger.log(network.TAG, "request: $encoded", false)

                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT requests use the default configuration instead of the account's
                    if (RequestType.HTTP_DEFAULT == type) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    }
                    else {
                        headers = network.accountConfig.getHeaders(type == HTTP_AUTH, true, network.defaultConfig.apiKey)
                        url = network.accountConfig.httpUrl
                    }

                    network.apiClient.newCall(Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), encoded))
                        .url(url)
                        .build())
                        .enqueue(remoteChannelsHttpCallback(network, req, obs))
                }
                catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    // The model is built with an error and no result, so the `result` branch never
                    // runs. The coroutine always resumes with `error.throwable`.
                    ResponseModel<GetChannel.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError).let {
                        it.result?.let { result -> obs.resume(result.channels.toList()) }
                        it.error?.let { error ->
                            obs.resumeWithException(error.throwable)
                            // The error is logged after resumeWithException has been called on
                            // `obs`.
                            Logger.log(error)
                        }
                    }
                }
            }
            SOCKET -> {
                // Encode the request
                try {
                    val decode = network.core.json.adapter<RequestModel<*>>(remoteChannelsSocketType()).toJson(
                        RequestModel(req.id, req.version, req.method, req.params)
                    )

                    // Schedule a timeout task for the request
                    val timer = Timer()
                    timer.schedule(remoteChannelsTimeoutTask(req, timer, network, obs), timeOut * 1000)

                    // Create the [WebSocketRequest] object
                    val webSocketRequest = WebSocketRequest(req.id, ByteString.of(*decode.toByteArray()), false, timer, remoteChannelsSocketCallback(req, network, obs))


                    // Save the socket request
                    network.requests[req.id] = webSocketRequest

                    // In case we are not connected, we do not attempt to send the request
                    if (network.currentState != SYNCED && network.currentState != CONNECTED) {
                        // The request stays in `network.requests` unsent. Only the stored callback
                        // or the timeout task can resume this coroutine.
                        network.requests[req.id] = webSocketRequest
                        return@suspendCancellableCoroutine
                    }

                    // Attempt to send the decoded request
                    network.socket.sendRequest(webSocketRequest.byteString)
                    webSocketRequest.sent = true
                    network.requests[req.id] = webSocketRequest
                    Logger.log(network.TAG, "sendRequest: $decode", false, Logger.LogType.Debug)

                } catch (ex: Exception) {
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                    // As in the HTTP branch, this always ends in resumeWithException, because the
                    // model carries only an error.
                    ResponseModel<GetChannel.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError).let {
                        it.result?.let { result -> obs.resume(result.channels.toList()) }
                        it.error?.let { error ->
                            obs.resumeWithException(error.throwable)
                            Logger.log(error)
                        }
                    }
                }
            }
            else -> {}
        }


    }


}
