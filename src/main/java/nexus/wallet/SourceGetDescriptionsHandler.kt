/*
 * Gives a source's description to an Rx stream, and fetches it from the node when none was passed
 * in. The handler is invoked with a possibly-null Descriptions, and a non-null value is paired
 * with the SourceGet response and emitted at once. Otherwise it builds a DescriptionsGet request
 * for the source id and the current language. It sends the request over the socket or HTTP path
 * chosen by methodType, handing timeouts to SourceGetTimerTask and HTTP replies to
 * SourceGetHttpCallback. The socket outcomes handled here end in onNext with the first
 * description, or in an error on the shared emitter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.UUID

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.WalletController.WalletControllerError
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.source.SourceGet

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody

import okio.ByteString

/**
 * Holds the controller for network access, the emitter that receives the outcome, and the source
 * response that is paired with every description emitted here.
 */
internal class SourceGetDescriptionsHandler(
    private val controller: WalletController,
    private val emitter: ObservableEmitter<Pair<Source, Descriptions>>,
    private val response: SourceGet.Response
) : (Descriptions?) -> Unit {
    /**
     * Nothing is returned, because every outcome goes through emitter.
     */
    override fun invoke(desc: Descriptions?) {
        if (desc != null) {
            emitter.onNext(Pair(response, desc))
        } else {
            // No cached description: fetch it for this source
            val request: EndpointRequestType<DescriptionsGet.Params, DescriptionsGet.Response> =
                DescriptionsGet(
                    DescriptionsGet.Params(
                        NCPCore.currentLanguage,
                        arrayOf(response.id)
                    )
                )
            // The network controller supplies the JSON adapters, configs, HTTP client, socket and
            // pending-requests map used below.
            val network = controller.core.network
            // With SOCKET set here, the socket branch of the when below is the one taken.
            val methodType = NetworkController.RequestType.SOCKET

            when (methodType) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // A fresh random id is assigned before serializing, so the JSON and any
                        // error model built in the catch carry the same id.
                        request.id = UUID.randomUUID().toString()
                        val requestModel =
                            RequestModel(request.id, request.version, request.method, request.params)
                        // The anonymous TypeToken subclass captures the full generic Type of
                        // RequestModel<DescriptionsGet.Params> at runtime, which the adapter
                        // lookup needs.
                        val json =
                            network.core.json.adapter<RequestModel<*>>(
                                object : TypeToken<RequestModel<DescriptionsGet.Params>>() {}.type
                            )
                                .toJson(
                                    requestModel
                                )

                        Logger.log(network.TAG, "request: $json", false)

                        val headers: Headers
                        val url: String

                        // HTTP_DEFAULT uses the default config's headers and URL. HTTP and
                        // HTTP_AUTH use the account config, with the first getHeaders argument
                        // true only for HTTP_AUTH, plus the default config's API key.
                        if (NetworkController.RequestType.HTTP_DEFAULT == methodType) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                methodType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }

                        // The call is enqueued asynchronously. SourceGetHttpCallback gets the same
                        // emitter and source response, so it completes the stream rather than this
                        // method.
                        network.apiClient.newCall(
                            Request.Builder().headers(headers)
                                .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                                .url(url).build()
                        ).enqueue(
                            SourceGetHttpCallback(
                                network,
                                request,
                                controller,
                                emitter,
                                response
                            )
                        )
                    } catch (ex: Exception) {
                        // A failure while encoding or building the call becomes a ResponseModel
                        // carrying requestEncodeError. That model is routed through the same
                        // result and error handling that a reply gets.
                        network.TAG.let {
                            Logger.log("${it}:encode", ex, true)
                            ResponseModel<DescriptionsGet.Response>(
                                method = request.method,
                                id = request.id,
                                version = request.version,
                                error = EndpointError.requestEncodeError
                            )
                        }.let { response ->
                            response.result?.let { result ->
                                result.descriptions.firstOrNull()?.let {
                                    emitter.onNext(
                                        Pair(
                                            this.response,
                                            it
                                        )
                                    )
                                } ?: run {
                                    emitter.tryOnError(WalletControllerError.descriptionsNotFound.error)
                                }
                            }
                            // The encode error set above is logged and passed to onError, ending
                            // the stream.
                            response.error?.let {
                                Logger.log(it)
                                emitter.onError(it)
                            }
                        }
                    }
                }
                // The try/catch is used as an expression. Success yields null and skips the
                // trailing let, while a thrown exception becomes the value handled there.
                NetworkController.RequestType.SOCKET -> {
                    (try {
                        // No new id is assigned on this path, so the payload and the map key both
                        // use request.id as it stands.
                        val requestModel =
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        val json =
                            network.core.json.adapter<RequestModel<*>>(
                                object : TypeToken<RequestModel<DescriptionsGet.Params>>() {}.type
                            )
                                .toJson(
                                    requestModel
                                )

                        // The timer runs SourceGetTimerTask after 1000 * 30L = 30,000 ms, or 30
                        // seconds. The same Timer is handed to the task and stored in the
                        // WebSocketRequest.
                        val timer = Timer()
                        timer.schedule(
                            SourceGetTimerTask(
                                request,
                                timer,
                                network,
                                controller,
                                emitter,
                                response
                            ), 1000 * 30L
                        )

                        // Bundles the id, the JSON's UTF-8 bytes, a false flag, the timer and the
                        // reply callback. The callback receives the raw reply string, which may be
                        // null.
                        val webSocketRequest = NetworkController.WebSocketRequest(
                            request.id,
                            ByteString.of(*json.toByteArray()),
                            false,
                            timer
                        ) { responseStr ->
                            // Missing or undecodable responses fall back to a decode error
                            try {
                                // A decode-error model is built first as the fallback. The elvis
                                // below picks it both when responseStr is null and when the
                                // adapter returns null.
                                ResponseModel<DescriptionsGet.Response>(
                                    method = request.method,
                                    id = request.id,
                                    version = request.version,
                                    error = EndpointError.requestDecodeError
                                ).let { response ->
                                    responseStr?.let { resp ->
                                        network.core.json.adapter<ResponseModel<DescriptionsGet.Response>>(
                                            DescriptionsGetResponseToken().type
                                        ).fromJson(resp)
                                    } ?: run {
                                        response
                                    }
                                }.let { response ->
                                    response.result?.let { result ->
                                        result.descriptions.firstOrNull()?.let {
                                            // The lambda parameter response shadows the field, so
                                            // this.response is needed to pair the description with
                                            // the SourceGet response. Only the first description
                                            // in the list is emitted.
                                            emitter.onNext(
                                                Pair(
                                                    this.response,
                                                    it
                                                )
                                            )
                                        } ?: run {
                                            // A result with an empty descriptions list ends the
                                            // stream with descriptionsNotFound. tryOnError returns
                                            // false instead of delivering if the emitter is
                                            // already terminated or disposed.
                                            emitter.tryOnError(
                                                WalletControllerError.descriptionsNotFound.error
                                            )
                                        }
                                    }
                                    // The error is checked independently of the result, so a reply
                                    // carrying both emits the description and then the error.
                                    response.error?.let {
                                        Logger.log(it)
                                        emitter.tryOnError(it)
                                    }
                                }
                            } catch (ex: Exception) {
                                // A decode exception is logged with the method name. The last
                                // argument is false only when this request's method equals
                                // PostEndpointErrors.method.
                                Logger.log(
                                    network.TAG,
                                    ex.message ?: ex.toString(),
                                    request.method,
                                    request.method != PostEndpointErrors.method
                                )

                                // A decode-error model is rebuilt here so the failure reaches
                                // subscribers through the error branch below.
                                ResponseModel<DescriptionsGet.Response>(
                                    method = request.method,
                                    id = request.id,
                                    version = request.version,
                                    error = EndpointError.requestDecodeError
                                ).let { response ->
                                    response.result?.let { result ->
                                        result.descriptions.firstOrNull()?.let {
                                            emitter.onNext(
                                                Pair(
                                                    this.response,
                                                    it
                                                )
                                            )
                                        } ?: run {
                                            emitter.tryOnError(
                                                WalletControllerError.descriptionsNotFound.error
                                            )
                                        }
                                    }
                                    response.error?.let {
                                        Logger.log(it)
                                        emitter.onError(it)
                                    }
                                }
                            }
                        }
                        // The request is registered by id before any send attempt, whether or not
                        // the socket is ready.
                        network.requests[request.id] = webSocketRequest

                        // The request is sent now only in the SYNCED or CONNECTED state. It is
                        // then marked sent and stored again under the same id.
                        if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            network.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            network.requests[request.id] = webSocketRequest
                            Logger.log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            // In any other state the entry stays in the map, and its sent field is
                            // not set here.
                            network.requests[request.id] = webSocketRequest
                        }
                        // This is the success value of the try expression, so the exception
                        // handling below is skipped.
                        null
                    } catch (ex: Exception) {
                        ex
                    })?.let { exception ->
                        network.TAG.let {
                            // Any exception in the socket block, including one thrown while
                            // sending, is logged and reported as requestEncodeError.
                            Logger.log(
                                it,
                                exception.message ?: exception.toString(),
                                request.method,
                                true
                            )
                            ResponseModel<DescriptionsGet.Response>(
                                method = request.method,
                                id = request.id,
                                version = request.version,
                                error = EndpointError.requestEncodeError
                            )
                        }.let { response ->
                            response.result?.let { result ->
                                result.descriptions.firstOrNull()?.let {
                                    emitter.onNext(
                                        Pair(
                                            this.response,
                                            it
                                        )
                                    )
                                } ?: run {
                                    emitter.tryOnError(WalletControllerError.descriptionsNotFound.error)
                                }
                            }
                            // The encode error goes to onError, ending the stream.
                            response.error?.let {
                                Logger.log(it)
                                emitter.onError(it)
                            }
                        }
                    }
                }
            }
        }
    }
}
