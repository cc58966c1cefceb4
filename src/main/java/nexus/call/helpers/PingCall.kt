/*
 * Sends a ping for one call endpoint and suspends the caller until a response handler, a timeout
 * task or an error path resumes it. The request type is fixed to SOCKET. The request is serialized
 * to JSON and registered in network.requests under its id, together with a 30-second timer and a
 * PingResponseHandler. It is sent at once only when the socket is connected or synced; otherwise
 * it stays registered and unsent. Failures while building or sending resume the coroutine with a
 * requestEncodeError response, and the resumed value is discarded because pingCall returns Unit.
 */
package nexus.call.helpers

import com.squareup.moshi.Types
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.methods.requests.PingRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString

internal suspend fun pingCall(manager: CallManager,serverId:String, nexusCall: NexusCall) {

    // Identifies the ping by server id and this call's endpointId.
    val parameters = PingRequest.Params(serverId,nexusCall.endpointId)
    val request = PingRequest(parameters)

    val network = manager.core.network

    // Inside run, id, version, method and params refer to the PingRequest's own members.
    request.run {

        val networkRequestType = NetworkController.RequestType.SOCKET

        // The timeout is in seconds and is multiplied by 1000 below, giving the 30000 ms delay
        // that Timer.schedule expects.
        val interval = 30L

        // The coroutine stays suspended until one of the objects handed continuation below resumes
        // it.
        suspendCancellableCoroutine<Any?> { continuation ->
            when (networkRequestType) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {

                        // HTTP requests get a fresh UUID id here, while the socket path keeps the
                        // id the request already has.
                        this.id = UUID.randomUUID().toString()

                        val requestModel = RequestModel<NetworkObject>(
                                id,
                                version,
                                method,
                                params
                        )

                        val jsonAdapter = network.core.json.adapter<RequestModel<NetworkObject>>(
                                Types.newParameterizedType(
                                        RequestModel::class.java,
                                        NetworkObject::class.java
                                )
                        )

                        val body = jsonAdapter.toJson(requestModel)

                        Logger.log(network.TAG, "request: $body", false)

                        val headers: Headers
                        val baseUrl: String
                        // HTTP_DEFAULT uses the default config's headers and URL; the other HTTP
                        // types use the account config, with auth headers only for HTTP_AUTH.
                        if (networkRequestType == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            baseUrl = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                    networkRequestType == NetworkController.RequestType.HTTP_AUTH,
                                    true,
                                    network.defaultConfig.apiKey
                            )
                            baseUrl = network.accountConfig.httpUrl
                        }

                        val call = network.apiClient.newCall(
                                Request.Builder()
                                        .headers(headers)
                                        .post(body.toRequestBody("UTF-8".toMediaTypeOrNull()))
                                        .url(baseUrl)
                                        .build()
                        )

                        // The callback receives the continuation, so the reply is handled
                        // asynchronously after enqueue returns.
                        call.enqueue(PingCallback(network, this, continuation))

                    } catch (e: Exception) {
                        // Resuming with an error response keeps the caller from staying suspended
                        // when building the request throws.
                        Logger.log("${network.TAG}:encode", e, true)
                        continuation.resume(
                                ResponseModel<NetworkObject?>(
                                        method = method,
                                        id = id,
                                        version = version,
                                        error = EndpointError.requestEncodeError
                                )
                        )
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    // Created before try so that the catch block can cancel it.
                    val timeOutTask = Timer()
                    try {
                        val requestModel = RequestModel<NetworkObject>(
                                id,
                                version,
                                method,
                                params
                        )

                        val jsonAdapter = network.core.json.adapter<RequestModel<NetworkObject>>(
                                Types.newParameterizedType(
                                        RequestModel::class.java,
                                        NetworkObject::class.java
                                )
                        )

                        val body = jsonAdapter.toJson(requestModel)

                        // Scheduled before anything is sent, so a reply that never arrives still
                        // ends in PingTimeoutTask after 30 s.
                        timeOutTask.schedule(
                                PingTimeoutTask(
                                        this,
                                        timeOutTask,
                                        network,
                                        continuation
                                ), (interval * 1000)
                        )

                        // Bundles the encoded bytes, a sent flag starting at false, the timer and
                        // the response handler into one entry stored under this.id.
                        val byteString = NetworkController.WebSocketRequest(
                                this.id,
                                ByteString.of(*body.toByteArray()),
                                false,
                                timeOutTask,
                                PingResponseHandler(this, network, continuation)
                        )

                        // Registered before any send so the entry exists even when the socket is
                        // not ready.
                        network.requests[this.id] = byteString

                        // Only SYNCED or CONNECTED sends immediately; in any other state the entry
                        // stays with sent = false.
                        when (network.currentState) {
                            NetworkController.ConnectionState.SYNCED,
                            NetworkController.ConnectionState.CONNECTED -> {
                                network.socket.sendRequest(byteString.byteString)
                                byteString.sent = true
                                // Stores the same object again after sent has been set.
                                network.requests[this.id] = byteString

                                Logger.log(
                                        network.TAG,
                                        "sendRequest: $body",
                                        false,
                                        Logger.LogType.Debug
                                )
                            }
                            else -> {
                                network.requests[this.id] = byteString
                            }
                        }
                    } catch (e: Exception) {
                        // Cancels the timer and drops the pending entry so no timeout fires for a
                        // request that failed, then resumes with an encode error.
                        Logger.log(network.TAG, e.message ?: e.toString(), this.method, true)
                        timeOutTask.cancel()
                        network.requests.remove(this.id)
                        continuation.resume(
                                ResponseModel<NetworkObject?>(
                                        method = method,
                                        id = id,
                                        version = version,
                                        error = EndpointError.requestEncodeError
                                )
                        )
                    }
                }
                else -> {}
            }
        }
    }
}
