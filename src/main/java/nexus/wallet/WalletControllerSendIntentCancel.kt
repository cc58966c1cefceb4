/*
 * Builds an IntentCancel request for one intent id and sends it. requestType is fixed to SOCKET
 * here, so the socket branch is the one taken. The socket branch serializes the request, schedules
 * SendIntentCancelTimeoutTask after 30 seconds, and stores a WebSocketRequest in network.requests
 * under req.id, with IntentCancelDecoder as its completion. It writes to the socket at once only
 * when the state is CONNECTED or SYNCED. The HTTP branch posts the JSON through OkHttp and hands
 * the reply to IntentCancelCallback. Any failure is only logged, and nothing is returned to the
 * caller.
 */
package nexus.wallet

import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.IntentCancel
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

internal fun WalletController.sendIntentCancel(intentId: String) {

    val params: IntentCancel.Params = IntentCancel.Params(
        intentID = intentId
    )
    val req: EndpointRequestType<IntentCancel.Params, IntentCancel.Response> = IntentCancel(
        params = params
    )
    val network: NetworkController = NCPCore.instance.network
    val requestType: NetworkController.RequestType = NetworkController.RequestType.SOCKET
    // The value is in seconds; it is multiplied by 1000 for Timer.schedule, which gives 30000 ms.
    val timeOut: Long = 30L
    when (requestType) {
        NetworkController.RequestType.HTTP,
        NetworkController.RequestType.HTTP_AUTH,
        NetworkController.RequestType.HTTP_DEFAULT -> {
            try {
                // The HTTP branch assigns a fresh UUID before serializing, so the body and the
                // callback carry the same id.
                req.id = UUID.randomUUID().toString()
                val requestModel: RequestModel<NetworkObject> = RequestModel(
                    id = req.id,
                    version = req.version,
                    method = req.method,
                    params = req.params
                )
                val jsonAdapter = network.core.json.adapter<RequestModel<NetworkObject>>(
                    IntentCancelRequestType().type
                )
                val requestBody = jsonAdapter.toJson(requestModel)
                Logger.log(network.TAG, "request: $requestBody", false)
                var headers: Headers
                var url: String
                // HTTP_DEFAULT takes its headers and URL from defaultConfig. HTTP and HTTP_AUTH
                // take them from accountConfig and pass the defaultConfig apiKey, with the first
                // header flag true only for HTTP_AUTH.
                if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                    headers = network.defaultConfig.getHeaders(
                        false,
                        true
                    )
                    url = network.defaultConfig.httpUrl
                } else {
                    headers = network.accountConfig.getHeaders(
                        NetworkController.RequestType.HTTP_AUTH == requestType,
                        true,
                        network.defaultConfig.apiKey
                    )
                    url = network.accountConfig.httpUrl
                }

                // enqueue returns at once; the reply is handled asynchronously by
                // IntentCancelCallback.
                val call = network.apiClient.newCall(
                    Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestBody))
                        .url(url)
                        .build()
                )

                call.enqueue(
                    IntentCancelCallback(
                        controller = network,
                        request = req,
                        intentId = intentId
                    )
                )
            } catch (ex: Exception) {
                Logger.log("${network.TAG}:encode", ex, true)
                // The model carries requestEncodeError and is only logged, so the caller gets no
                // signal of the failure.
                val response = ResponseModel<IntentCancel.Response>(
                    method = req.method,
                    id = req.id,
                    version = req.version,
                    error = EndpointError.requestEncodeError
                )
                response.result?.let {
                    Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                }
                response.error?.let { error ->
                    Logger.log(error)
                }
            }
        }
        NetworkController.RequestType.SOCKET -> {
            try {
                // The socket branch does not reassign req.id; the existing id keys both the
                // pending map entry and the timeout task.
                val requestModel: RequestModel<NetworkObject> = RequestModel(
                    id = req.id,
                    version = req.version,
                    method = req.method,
                    params = req.params
                )
                val jsonAdapter = network.core.json.adapter<RequestModel<NetworkObject>>(
                    IntentCancelRequestType().type
                )
                val requestBody = jsonAdapter.toJson(requestModel)
                // The timer starts before the send and is stored in the WebSocketRequest as
                // timeOut. The 30-second countdown therefore runs even while the request waits
                // unsent.
                val timer = Timer()
                timer.schedule(
                    SendIntentCancelTimeoutTask(
                        request = req,
                        timer = timer,
                        controller = network,
                        intentId = intentId
                    ),
                    timeOut * 1000
                )
                val request = NetworkController.WebSocketRequest(
                    id = req.id,
                    byteString = ByteString.of(*requestBody.toByteArray()),
                    sent = false,
                    timeOut = timer,
                    completion = IntentCancelDecoder(
                        request = req,
                        controller = network,
                        intentId = intentId
                    )
                )
                // The entry is stored before the connection check, so a queued request is already
                // in the map when the method returns early.
                network.requests[req.id] = request
                // Not connected yet: the request stays queued unsent
                if (network.currentState != NetworkController.ConnectionState.SYNCED
                    && network.currentState != NetworkController.ConnectionState.CONNECTED
                ) {
                    network.requests[req.id] = request
                    return
                }
                // After the socket write, sent is set to true and the entry is stored again under
                // the same id.
                network.socket.sendRequest(request.byteString)
                request.sent = true
                network.requests[req.id] = request
                Logger.log(network.TAG, "sendRequest: $requestBody", false, Logger.LogType.Debug)
            } catch (ex: Exception) {
                // Any exception, including one from sendRequest, is logged with the method name. A
                // timeout that was already scheduled is not cancelled here.
                Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                val response = ResponseModel<IntentCancel.Response>(
                    method = req.method,
                    id = req.id,
                    version = req.version,
                    result = null,
                    error = EndpointError.requestEncodeError
                )
                response.result?.let {
                    Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                }
                response.error?.let { error ->
                    Logger.log(error)
                }
            }
        }
    }
}
