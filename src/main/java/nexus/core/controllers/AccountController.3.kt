package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

internal class AccountController constructor(
    passphrase: String,
    database: MainDatabase)
    : AnyController() {

    // Sends a profile lookup over HTTP or the socket and resumes the
    // suspended caller with the profiles or the error.
    suspend fun requestRemoteAccounts(accountIds: Array<String>) : List<PublicProfile> {
        return suspendCancellableCoroutine { observer ->
            val params = GetProfile.Params(accountIds)
            val req = GetProfile(params)
            val core = NCPCore.instance
            val network = core.network
            val requestType = RequestType.SOCKET
            val timeout: Long = 30
            try {
                when(requestType) {
                    RequestType.HTTP_DEFAULT,
                    RequestType.HTTP,
                    RequestType.HTTP_AUTH -> {
                        fun requestParams() {
                            // Each HTTP attempt gets a fresh UUID before encoding, so the body and
                            // any error model built later carry the same id.
                            req.id = UUID.randomUUID().toString()
                            val jsonStr = RequestModel(req.id, req.version, req.method,
                                    req.params as NetworkObject
                            ).let { model ->
                                val adapter: JsonAdapter<Any> = network.core.json.adapter(model.type)
                                adapter.toJson(model)
                            }
                            Logger.log(network.TAG, "request: $jsonStr", false)
                            val headers: Headers
                            val httpUrl: String
                            // HTTP_DEFAULT uses the default config without auth. HTTP and
                            // HTTP_AUTH use the account config with the default API key, and
                            // request auth headers only for HTTP_AUTH.
                            if(requestType == RequestType.HTTP_DEFAULT) {
                                headers = network.defaultConfig.getHeaders(false, true)
                                httpUrl = network.defaultConfig.httpUrl
                            } else {
                                headers = network.accountConfig.getHeaders(
                                        requestType == RequestType.HTTP_AUTH,
                                        true,
                                        network.defaultConfig.apiKey)
                                httpUrl = network.accountConfig.httpUrl
                            }
                            val call = network.apiClient.newCall(Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody
                                            .create(MediaType.parse("UTF-8"), jsonStr))
                                    .url(httpUrl)
                                    .build())

                            call.enqueue(object: okhttp3.Callback {
                                // Transport failures are reported as requestError, while encoding
                                // failures below are reported as requestEncodeError.
                                override fun onFailure(call: Call, e: IOException) {
                                    Logger.log(network.TAG, e, true)
                                    val requestError = EndpointError.requestError
                                    val responseModel = ResponseModel(req.method, req.id, req.version, null, requestError)
                                    // The model is built with a null result. The caller gets an
                                    // empty list only if a GetProfile.Response comes back anyway,
                                    // and gets the error's throwable if one is set.
                                    val resp = responseModel.result as? GetProfile.Response
                                    if(resp != null) {
                                        observer.resume(resp.profiles?.toList() ?: emptyList())
                                    }
                                    responseModel.error?.run {
                                        Logger.log(this)
                                        observer.resumeWithException(this.throwable)
                                    }
                                }

                                override fun onResponse(call: Call, response: okhttp3.Response) {
                                    // The body goes to the message handler. This callback never
                                    // resumes the caller itself.
                                    response.body()?.run {
                                        val responseJson = string()
                                        network.messageHandler
                                                .onReceiveResponse(responseJson)
                                    }
                                }
                            })

                        }

                        // Exceptions thrown while building or enqueuing the HTTP call are caught
                        // here and reported to the caller as requestEncodeError.
                        try {
                            requestParams()
                        } catch (ex: Exception) {
                            Logger.log("${network.TAG}:encode", ex, true)
                            val responseModel = ResponseModel(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                            val resp = responseModel.result as? GetProfile.Response
                            if(resp != null) {
                                observer.resume(resp.profiles?.toList() ?: emptyList())
                            }
                            responseModel.error?.run {
                                Logger.log(this)
                                observer.resumeWithException(this.throwable)
                            }
                        }
                    }
                    RequestType.SOCKET -> {
                        val requestParams = RequestModel(req.id, req.version, req.method, req.params as NetworkObject)
                        val adapter = network.core
                                .json.adapter<Any>(requestParams.type)
                        val jsonStr = adapter.toJson(requestParams)

                        // Fails the request when no response arrives within the timeout.
                        val timer = Timer()
                        // The timeout is in seconds and the timer takes milliseconds, so 30
                        // becomes 30 * 1000 = 30000 ms.
                        timer.schedule(object: TimerTask() {
                            override fun run() {
                                val requestError = EndpointError.requestError
                                val responseModel = ResponseModel(req.method, req.id, req.version, null, requestError)
                                val resp = responseModel.result as? GetProfile.Response
                                if (resp != null) {
                                    observer.resume(resp.profiles?.toList() ?: emptyList())
                                }
                                responseModel.error?.run {
                                    Logger.log(this)
                                    observer.resumeWithException(this.throwable)
                                }
                            }
                        }, (timeout * 1000))

                        fun requestParams(){
                            val requestParams = NetworkController.WebSocketRequest(req.id,
                                    ByteString.of(*jsonStr.toByteArray()), false, timer) { data ->
                                try {
                                    val adapter = network.core.json.adapter(ResponseType::class.java)
                                    val response = adapter.fromJson(data)
                                    // Responses whose id differs from this request's id are
                                    // ignored here, so only the reply to this lookup is passed on.
                                    if (response?.id == req.id) {
                                        // The handler runs on the IO dispatcher, off the thread
                                        // that delivered the socket data.
                                        GlobalScope.async(network.dispatchers.IO) {
                                            network.messageHandler.onReceiveResponse(data, true)
                                        }
                                    }

                                } catch (ex: Exception) {
                                    val requestError = EndpointError.requestError
                                    val responseModel = ResponseModel(req.method, req.id, req.version, null, requestError)
                                    val resp = responseModel.result as? GetProfile.Response
                                    if (resp != null) {
                                        observer.resume(resp.profiles?.toList() ?: emptyList())
                                    }
                                    responseModel.error?.run {
                                        Logger.log(this)
                                        observer.resumeWithException(this.throwable)
                                    }
                                }
                            }
                            // The request is registered under its id before the connection check,
                            // so it is recorded even when it cannot be sent yet.
                            network.requests[req.id] = requestParams
                            // Sending happens only in the SYNCED or CONNECTED state. In any other
                            // state the request stays in the map with sent left false.
                            if(network.currentState == ConnectionState.SYNCED
                                    || network.currentState == ConnectionState.CONNECTED) {

                                network.socket.sendRequest(requestParams.byteString)
                                requestParams.sent = true
                                // The same object is stored again after sent is set, so the map
                                // entry reflects the sent flag.
                                network.requests[req.id] = requestParams
                                Logger.log(network.TAG, "sendRequest: $jsonStr", force = false,
                                        type = Logger.LogType.Debug)
                            }
                        }

                        requestParams()
                    }
                }
            } catch (ex: Exception) {
                Logger.log(network.TAG,
                        ex.message ?: ex.toString(),
                        req.method, true)
                val requestError = EndpointError.requestEncodeError
                val responseModel = ResponseModel(req.method, req.id, req.version, null, requestError)
                val resp = responseModel.result as? GetProfile.Response
                if(resp != null) {
                    observer.resume(resp.profiles?.toList() ?: emptyList())
                }
                responseModel.error?.run {
                    Logger.log(this)
                    observer.resumeWithException(this.throwable)
                }
            }

        }
    }
}
