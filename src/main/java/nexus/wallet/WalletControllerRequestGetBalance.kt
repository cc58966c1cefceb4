/*
 * Fetches the balance of one profile source and hands any returned result to the database through
 * a BalanceSaver, while errors are only logged and nothing is returned to the caller. The
 * extension builds a ProfileSourceBalanceGet request, picks a transport and encodes the request
 * with the core JSON adapter. On the socket path it arms a timeout timer and registers a
 * WebSocketRequest under the request id in network.requests. It sends the request at once only
 * when the connection is CONNECTED or SYNCED; otherwise the request stays stored. Every outcome,
 * whether a decoded reply or a locally built failure model, goes through the same
 * result-then-error handling.
 */
package nexus.wallet

import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.ByteString

/**
 * profileSourceId both fills the request params and is passed to every BalanceSaver, so a saved
 * result stays tied to the id that was asked for.
 */
internal fun WalletController.requestGetBalanceBody(profileSourceId: String) {
    val params = ProfileSourceBalanceGet.Params(profileSourceId)
    val request = ProfileSourceBalanceGet(
        params
        )
    // The network controller is read from the NCPCore singleton at call time, so NCPCore.instance
    // must already be set up when this runs.
    val network = NCPCore.instance.network
    // Balance requests are always sent over the socket
    val type = NetworkController.RequestType.SOCKET
    // Timeout in seconds; the socket timer converts it to milliseconds, 30 * 1000 = 30000.
    val timeOut = 30L
    // With type fixed to SOCKET above, this when takes the SOCKET branch.
    when (type) {
        NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
            val withToken = true
            try {
                // A fresh UUID replaces the request id on this path, so every error model built
                // later in this branch carries that new id.
                request.id = UUID.randomUUID().toString()
                val requestModel = RequestModel<ProfileSourceBalanceGet.Params>(request.id, request.version, request.method, request.params)
                val encoded = network.core.json.adapter<RequestModel<ProfileSourceBalanceGet.Params>>(BalanceRequestToken().type).toJson(requestModel)
                Logger.log(network.TAG, "request: $encoded", false)
                val headers: Headers
                val url: String
                // HTTP_DEFAULT uses the default config's URL and headers; HTTP and HTTP_AUTH use
                // the account config, with the first header flag set only for HTTP_AUTH and the
                // default config's apiKey passed along.
                if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                    headers = network.defaultConfig.getHeaders(false, true)
                    url = network.defaultConfig.httpUrl
                } else {
                    headers = network.accountConfig.getHeaders(type == NetworkController.RequestType.HTTP_AUTH, withToken, network.defaultConfig.apiKey)
                    url = network.accountConfig.httpUrl
                }
                // enqueue returns at once; OkHttp later calls onFailure or onResponse on one of
                // its dispatcher threads, so any BalanceSaver runs off the caller's thread.
                network.apiClient.newCall(
                    Request.Builder().headers(headers).post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded)).url(url).build()
                    ).enqueue(object: Callback {
                    override fun      onFailure(call    :Call, e  :IOException) {
                        Logger.log(network.TAG + ":onFailure", e, true)
                        ResponseModel<ProfileSourceBalanceGet.Response>(
                                method   = request.method,
                                id       = request.id,
                                version  = request.version,
                                error    = EndpointError.requestNetworkError
                                ).let{
                            response->
                            response.result?.let{
                                NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                            }
                            response.error?.let{
                                Logger.log(it)
                            }
                        }
                    }
                    override fun      onResponse(call    :Call, response: Response){
                        // The one-shot body is buffered once so logging and decoding can both use
                        // it.
                        val responseBody = response.body?.string()
                        Logger.log(network.TAG, "responseBody: $responseBody")
                        if (response.isSuccessful && responseBody != null) {
                            try {
                                network.core.json.adapter<ResponseModel<ProfileSourceBalanceGet.Response>>(BalanceResponseToken().type).fromJson(responseBody)?.also { responseModel ->
                                    responseModel.result?.let{
                                        NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                                    }
                                    responseModel.error?.let{
                                        Logger.log(it)
                                    }
                                } ?: ResponseModel<ProfileSourceBalanceGet.Response>(
                                        method   = request.method,
                                        id       = request.id,
                                        version  = request.version,
                                        error    = EndpointError.requestNetworkError
                                        ).let{
                                    // When the decoder returns null, the case is treated as a
                                    // network failure, so it is only logged and nothing is saved.
                                    response->
                                    response.result?.let{
                                        NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                                    }
                                    response.error?.let{
                                        Logger.log(it)
                                    }
                                }
                            } catch (ex: Exception) {
                                // Decode exceptions are logged with a :decode tag and then folded
                                // into requestNetworkError rather than a decode error.
                                Logger.log(network.TAG + ":decode", ex, true)
                                ResponseModel<ProfileSourceBalanceGet.Response>(
                                        method   = request.method,
                                        id       = request.id,
                                        version  = request.version,
                                        error    = EndpointError.requestNetworkError
                                        ).let{
                                    response->
                                    response.result?.let{
                                        NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                                    }
                                    response.error?.let{
                                        Logger.log(it)
                                    }
                                }
                            }
                        }else{
                            // A non-2xx status or a missing body is logged as a network error, and
                            // nothing is saved.
                            ResponseModel<ProfileSourceBalanceGet.Response>(
                                    method   = request.method,
                                    id       = request.id,
                                    version  = request.version,
                                    error    = EndpointError.requestNetworkError
                                    ).let{
                                response->
                                response.result?.let{
                                    NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                                }
                                response.error?.let{
                                    Logger.log(it)
                                }
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                // Failures while encoding or building the call land here and become
                // requestEncodeError; the logger's flag argument is withToken, which is true on
                // this path.
                Logger.log(network.TAG + ":encode", ex, withToken)
                ResponseModel<ProfileSourceBalanceGet.Response>(
                        method   = request.method,
                        id       = request.id,
                        version  = request.version,
                        error    = EndpointError.requestEncodeError
                        ).let{
                    response->
                    response.result?.let{
                        NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                    }
                    response.error?.let{
                        Logger.log(it)
                    }
                }
            }
        }
        NetworkController.RequestType.SOCKET -> {
            try {
                // Unlike the HTTP path, the id already set on request is kept, so the timer, the
                // map entry and every reply model here share that id.
                val requestModel = RequestModel<ProfileSourceBalanceGet.Params>(request.id, request.version, request.method, request.params)
                val adapter = network.core.json.adapter<RequestModel<ProfileSourceBalanceGet.Params>>(BalanceRequestToken2().type)
                val encoded = adapter.toJson(requestModel)
                // One Timer per request; a java.util.Timer runs its own background thread, which
                // the timeout task stops by calling cancel when it fires.
                val timer = Timer()
                // Answers the request if no response arrives in time
                timer.schedule(object: TimerTask() {
                    override fun run() {
                        // Cancelling first stops the Timer's thread; removing the map entry means
                        // the request is no longer held under its id in network.requests.
                        timer.cancel()
                        network.requests.remove(request.id)
                        ResponseModel<ProfileSourceBalanceGet.Response>(
                                method   = request.method,
                                id       = request.id,
                                version  = request.version,
                                error    = EndpointError.requestNetworkError
                                ).let{
                            response->
                            response.result?.let{
                                NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                            }
                            response.error?.let{
                                Logger.log(it)
                            }
                        }
                    }
                }, timeOut * 1000)
                // The WebSocketRequest bundles the id, the UTF-8 bytes of the encoded JSON, a sent
                // flag starting at false, and the timer, plus a callback that takes the raw reply,
                // which may be null.
                val webSocketRequest = NetworkController.WebSocketRequest(
                        request.id,
                        ByteString.of(*encoded.toByteArray(Charsets.UTF_8)),
                        false,
                        timer
                        ) { responseData ->
                    try {
                        // This model is built up front and reused when the reply is null and when
                        // the decoder yields null, so both cases report requestDecodeError rather
                        // than a network error.
                        val decodeError = ResponseModel<ProfileSourceBalanceGet.Response>(
                                method   = request.method,
                                id       = request.id,
                                version  = request.version,
                                error    = EndpointError.requestDecodeError
                                )
                        if (responseData != null) {
                            (network.core.json.adapter<ResponseModel<ProfileSourceBalanceGet.Response>>(BalanceResponseToken().type).fromJson(responseData) ?: decodeError).let{
                                response->
                                response.result?.let{
                                    NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                                }
                                response.error?.let{
                                    Logger.log(it)
                                }
                            }
                        } else {
                            decodeError.let{
                                response->
                                response.result?.let{
                                    NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                                }
                                response.error?.let{
                                    Logger.log(it)
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        // The last flag passed to the logger is false only when this request's
                        // method equals PostEndpointErrors.method.
                        Logger.log(network.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
                        ResponseModel<ProfileSourceBalanceGet.Response>(
                                method   = request.method,
                                id       = request.id,
                                version  = request.version,
                                error    = EndpointError.requestDecodeError
                                ).let{
                            response->
                            response.result?.let{
                                NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                            }
                            response.error?.let{
                                Logger.log(it)
                            }
                        }
                    }
                }
                // The entry is stored under the id before any send, so it exists whichever branch
                // follows; both branches below write the same key again.
                network.requests[request.id] = webSocketRequest
                // When the state is neither CONNECTED nor SYNCED, the request stays only in the
                // map with sent still false; the 30 s timer is already armed in either case.
                if (network.currentState != NetworkController.ConnectionState.SYNCED
                        && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                    network.requests[request.id] = webSocketRequest
                } else {
                    // The request is sent immediately and marked sent = true, so the stored entry
                    // records that it has gone out.
                    network.socket.sendRequest(webSocketRequest.byteString)
                    webSocketRequest.sent = true
                    network.requests[request.id] = webSocketRequest
                    Logger.log(network.TAG, "sendRequest: $encoded", false, Logger.LogType.Debug)
                }
            } catch (ex: Exception) {
                // This is reached if encoding, timer setup, map registration or sending throws, so
                // the timer may already be scheduled and the entry stored by the time this runs.
                Logger.log(network.TAG, ex.message ?: ex.toString(), request.method, true)
                ResponseModel<ProfileSourceBalanceGet.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestEncodeError
                        ).let{
                    response->
                    response.result?.let{
                        NCPCore.instance.database.run(BalanceSaver(profileSourceId,it,this@requestGetBalanceBody))
                    }
                    response.error?.let{
                        Logger.log(it)
                    }
                }
            }
        }
    }
}
