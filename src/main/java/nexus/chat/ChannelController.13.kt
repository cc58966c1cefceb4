package nexus.chat

import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nexus.chat.methods.TenorResult
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

// Request methods that send update-permissions, check-URL and Tenor GIF requests over HTTP or the
// socket and return the replies as observables.
class ChannelController : AnyController() {

    /**
     * Generic type arguments are erased at runtime, so this TypeToken subclass carries the full
     * RequestModel<Params?> type the JSON adapter needs to encode the request.
     */
    private class UpdatePermissionsRequestType : TypeToken<RequestModel<UpdateParticipantPermissions.Params?>>()

    private class UpdatePermissionsSocketRequestType : TypeToken<RequestModel<UpdateParticipantPermissions.Params?>>()

    /**
     * Captures ResponseModel<Response> as a runtime Type so the adapter can decode the nested
     * result, not just the outer model.
     */
    private class UpdatePermissionsResponseType : TypeToken<ResponseModel<UpdateParticipantPermissions.Response>>()

    /**
     * Finishes the emitter from an OkHttp callback thread. A decoded result always wins; otherwise
     * the server error or a generic error ends the stream.
     */
    private class UpdatePermissionsHttpCallback(
        private val network: NetworkController,
        private val endpoint: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<UpdateParticipantPermissions.Response>
    ) : Callback {

        override fun onResponse(call: Call, response: okhttp3.Response) {
            val responseModel = try {
                network.core.json
                    .adapter<ResponseModel<UpdateParticipantPermissions.Response>>(UpdatePermissionsResponseType().type)
                    .fromJson(response.body()?.string() ?: "")
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":decode", ex, true)
                null
            }
            val data = responseModel?.result as UpdateParticipantPermissions.Response?
            if (data != null) {
                emitter.onNext(data)
                emitter.onComplete()
                // Returning here keeps the error path from running after the stream has already
                // completed.
                return
            }
            val err = responseModel?.error
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: Response null",
                false,
                Logger.LogType.Debug
            )
            // The server-supplied error is preferred. The generic Throwable is used only when the
            // reply had neither a result nor an error.
            emitter.tryOnError(if (err != null) err as Throwable else Throwable("Response null"))
        }

        override fun onFailure(call: Call, e: IOException) {
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: ${e.message ?: "Response null"}",
                false,
                Logger.LogType.Debug
            )
            // tryOnError drops the error if the subscriber has already disposed, rather than
            // routing it to the global RxJava error handler.
            emitter.tryOnError(e)
        }
    }

    /**
     * Fires once, 30 s after a socket request is registered. It reports a timeout only if the
     * request id is still pending in network.requests.
     */
    private class UpdatePermissionsTimeoutTask(
        private val endpoint: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val network: NetworkController,
        private val emitter: ObservableEmitter<UpdateParticipantPermissions.Response>
    ) : TimerTask() {

        override fun run() {
            // A missing entry means the request is no longer pending. The timer is still cancelled
            // so its thread does not outlive the request.
            if (!this.network.requests.containsKey(this.endpoint.id)) {
                // Each request owns its own Timer. Cancelling from inside the running task is
                // allowed and lets the timer's thread end after this task returns.
                this.timer.cancel()
                return
            }
            // The entry is removed before the error is emitted, so the id stops being pending as
            // soon as the timeout is reported.
            this.network.requests.remove(this.endpoint.id)
            this.timer.cancel()
            // A timeout is reported in the same ResponseModel shape as a socket reply, with a null
            // result and connectionTimeOutError.
            val error = EndpointError.connectionTimeOutError
            val decodeError =
                ResponseModel(this.endpoint.method, this.endpoint.id, this.endpoint.version, null, error)
            val resp = decodeError.result as UpdateParticipantPermissions.Response?
            if (resp != null) {
                emitter.onNext(resp)
                emitter.onComplete()
            }
            val err = decodeError.error
            if (err != null) {
                Logger.log(err)
                this.emitter.tryOnError(err as Throwable)
            }
        }
    }

    private class UpdatePermissionsSocketCallback internal constructor(
        private val endpoint: EndpointRequestType<*, *>,
        private val network: NetworkController,
        private val emitter: ObservableEmitter<UpdateParticipantPermissions.Response>
    ) : Function1<String, Unit> {

        override fun invoke(socketResponse: String) {

            // A reply carrying both a result and an error emits the result and completes. The
            // later tryOnError is then dropped because the emitter is already disposed.
            try {
                val responseType: Type = UpdatePermissionsResponseType().type
                val adapter = network.core.json.adapter<ResponseModel<UpdateParticipantPermissions.Response>>(responseType)
                val responseModel = adapter.fromJson(socketResponse)
                val resp = responseModel?.result as UpdateParticipantPermissions.Response?
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = responseModel?.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err as Throwable)
                }
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":socket", ex, true)
                val method = endpoint.method
                val id = endpoint.id
                val version = endpoint.version
                // A reply that cannot be parsed is reported as requestEncodeError, the same error
                // used when encoding the request fails.
                val error = EndpointError.requestEncodeError
                val decodeError =
                    ResponseModel(method, id, version, null, error)
                val resp = decodeError.result as UpdateParticipantPermissions.Response?
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = decodeError.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err as Throwable)
                }
            }
        }
    }

    /**
     * Each subscription builds and sends a new request. subscribeOn runs that work on the io
     * scheduler, and observeOn delivers the result or error on the Android main thread.
     */
    fun requestUpdatePermissions(
        accountId: String,
        permissions: Array<Int?>,
        phoneNumber : String?,
        countryCode : String?
    ): Observable<UpdateParticipantPermissions.Response> {

        return Observable.create<UpdateParticipantPermissions.Response> { emitter ->
            val params = UpdateParticipantPermissions.Params(accountId,permissions)
            val req = UpdateParticipantPermissions(params)
            val network = core.network
            val requestType = NetworkController.RequestType.SOCKET
            if (requestType == NetworkController.RequestType.HTTP || requestType == NetworkController.RequestType.HTTP_AUTH || requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                try {
                    // Only the HTTP path assigns a fresh UUID as the request id before encoding.
                    req.id = UUID.randomUUID().toString()
                    val encodeBody = RequestModel(req.id,req.version,req.method,req.params)
                    val updatePermissionsRequestType : Type = UpdatePermissionsRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<UpdateParticipantPermissions.Params?>>(updatePermissionsRequestType).toJson(encodeBody)
                    Logger.log(network.TAG, "request: $requestJson", false)
                    var apiKey = false
                    var headers : Headers? = null
                    var stringUrl : String = ""
                    // HTTP_DEFAULT uses the default config's headers and URL. HTTP and HTTP_AUTH
                    // use the account config, and only HTTP_AUTH asks for the API key header.
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        stringUrl = network.defaultConfig.httpUrl
                    } else {
                        if (requestType == NetworkController.RequestType.HTTP_AUTH) {
                            apiKey = true
                        }
                        headers = network.accountConfig.getHeaders(apiKey, true, network.defaultConfig.apiKey)
                        stringUrl = network.accountConfig.httpUrl
                    }
                    network.apiClient.newCall(
                        Request.Builder().headers(headers!!).post(RequestBody.create(
                            MediaType.parse("UTF-8"),
                            requestJson
                        )).url(stringUrl).build()
                    ).enqueue(UpdatePermissionsHttpCallback(network,req,emitter))
                    // The emitter is finished later by the OkHttp callback, not by this block.
                    return@create
                } catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version, null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as UpdateParticipantPermissions.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err as Throwable)
                    }
                    return@create
                }
            } else if (requestType == NetworkController.RequestType.SOCKET) {
                try {
                    val encodeBody = RequestModel(req.id, req.version, req.method, req.params)
                    val type: Type = UpdatePermissionsSocketRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<UpdateParticipantPermissions.Params?>>(type).toJson(encodeBody)
                    // The timeout is in seconds; schedule takes milliseconds, so 1000 * 30 = 30000
                    // ms.
                    val requestTimeOut = 30L
                    val timeoutTask = Timer()
                    // The timeout is armed before the request is registered or sent. If encoding
                    // or sending throws after this point, the timer still runs and finds whatever
                    // entry was stored.
                    timeoutTask.schedule(
                        UpdatePermissionsTimeoutTask(
                            req,
                            timeoutTask,
                            network,
                            emitter
                        ), (1000 * requestTimeOut)
                    )
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                        false,
                        timeoutTask,
                        UpdatePermissionsSocketCallback(
                            req,
                            network,
                            emitter
                        )
                    )
                    // The entry is stored before any send attempt, so the timeout task can find it
                    // by id whether or not the socket is ready.
                    network.requests[req.id] = webSocketRequest
                    // The request is written to the socket only while it is SYNCED or CONNECTED.
                    // In any other state it stays registered with sent = false.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket.sendRequest(webSocketRequest.byteString)
                        // sent is set only after sendRequest returns. A throwing send leaves the
                        // entry unsent and falls into the catch below.
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        Logger.log(
                            network.TAG,
                            "sendRequest: $requestJson",
                            false,
                            Logger.LogType.Debug
                        )
                    } else {
                        network.requests[req.id] = webSocketRequest
                    }
                } catch (ex: Exception) {
                    // The request method is logged with the message so the failing endpoint can be
                    // identified.
                    Logger.log(
                        network.TAG,
                        if (ex.message == null) ex.toString() else ex.message as String,
                        req.method,
                        true
                    )
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as UpdateParticipantPermissions.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err as Throwable)
                    }
                }

            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Same TypeToken purpose as the update-permissions types, here for the check-URL request.
     */
    private class CheckUrlRequestType : TypeToken<RequestModel<CheckUrlForFree.Params?>>()

    private class CheckUrlSocketRequestType : TypeToken<RequestModel<CheckUrlForFree.Params?>>()

    private class CheckUrlResponseType : TypeToken<ResponseModel<CheckUrlForFree.Response>>()

    /**
     * Same result-first, then server error, then generic error rule as the update-permissions HTTP
     * callback.
     */
    private class CheckUrlHttpCallback(
        private val network: NetworkController,
        private val endpoint: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<CheckUrlForFree.Response>
    ) : Callback {

        override fun onResponse(call: Call, response: okhttp3.Response) {
            val responseModel = try {
                network.core.json
                    .adapter<ResponseModel<CheckUrlForFree.Response>>(CheckUrlResponseType().type)
                    .fromJson(response.body()?.string() ?: "")
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":decode", ex, true)
                null
            }
            val data = responseModel?.result as CheckUrlForFree.Response?
            if (data != null) {
                emitter.onNext(data)
                emitter.onComplete()
                return
            }
            val err = responseModel?.error
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: Response null",
                false,
                Logger.LogType.Debug
            )
            emitter.tryOnError(if (err != null) err as Throwable else Throwable("Response null"))
        }

        override fun onFailure(call: Call, e: IOException) {
            Logger.log(
                network.TAG,
                "Network request ${endpoint.method}: ${e.message ?: "Response null"}",
                false,
                Logger.LogType.Debug
            )
            emitter.tryOnError(e)
        }
    }

    /**
     * Same 30 s timeout rule as the update-permissions task: act only while the id is pending,
     * remove the entry, then report connectionTimeOutError.
     */
    private class CheckUrlTimeoutTask(
        private val endpoint: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val network: NetworkController,
        private val emitter:  ObservableEmitter<CheckUrlForFree.Response>
    ) : TimerTask() {

        override fun run() {
            if (!this.network.requests.containsKey(this.endpoint.id)) {
                this.timer.cancel()
                return
            }
            this.network.requests.remove(this.endpoint.id)
            this.timer.cancel()
            val error = EndpointError.connectionTimeOutError
            val decodeError =
                ResponseModel(this.endpoint.method, this.endpoint.id, this.endpoint.version, null, error)
            val resp = decodeError.result as CheckUrlForFree.Response?
            if (resp != null) {
                emitter.onNext(resp)
                emitter.onComplete()
            }
            val err = decodeError.error
            if (err != null) {
                Logger.log(err)
                this.emitter.tryOnError(err as Throwable)
            }
        }
    }

    /**
     * Same parsing and error rules as the update-permissions socket callback, decoding
     * CheckUrlForFree.Response.
     */
    private class CheckUrlSocketCallback internal constructor(
        private val endpoint: EndpointRequestType<*, *>,
        private val network: NetworkController,
        private val emitter: ObservableEmitter<CheckUrlForFree.Response>
    ) : Function1<String, Unit> {

        override fun invoke(socketResponse: String) {

            try {
                val responseType: Type = CheckUrlResponseType().type
                val adapter = network.core.json.adapter<ResponseModel<CheckUrlForFree.Response>>(responseType)
                val responseModel = adapter.fromJson(socketResponse)
                val resp = responseModel?.result as CheckUrlForFree.Response?
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = responseModel?.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err as Throwable)
                }
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":socket", ex, true)
                val method = endpoint.method
                val id = endpoint.id
                val version = endpoint.version
                val error = EndpointError.requestEncodeError
                val decodeError =
                    ResponseModel(method, id, version, null, error)
                val resp = decodeError.result as CheckUrlForFree.Response?
                if (resp != null) {
                    emitter.onNext(resp)
                    emitter.onComplete()
                }
                val err = decodeError.error
                if (err != null) {
                    Logger.log(err)
                    emitter.tryOnError(err as Throwable)
                }
            }
        }
    }

    /**
     * Mirrors requestUpdatePermissions step for step with CheckUrlForFree types. A new request is
     * built per subscription, and results arrive on the main thread.
     */
    fun requestCheckUrl(
        url: String,
    ): Observable<CheckUrlForFree.Response> {

        return Observable.create<CheckUrlForFree.Response> { emitter ->
            val params = CheckUrlForFree.Params(url)
            val req = CheckUrlForFree(params)
            val network = core.network
            val requestType = NetworkController.RequestType.SOCKET
            if (requestType == NetworkController.RequestType.HTTP || requestType == NetworkController.RequestType.HTTP_AUTH || requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                try {
                    req.id = UUID.randomUUID().toString()
                    val encodeBody = RequestModel(req.id,req.version,req.method,req.params)
                    val updatePermissionsRequestType : Type = CheckUrlRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<CheckUrlForFree.Params?>>(updatePermissionsRequestType).toJson(encodeBody)
                    Logger.log(network.TAG, "request: $requestJson", false)
                    var apiKey = false
                    var headers : Headers? = null
                    var stringUrl : String = ""
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        stringUrl = network.defaultConfig.httpUrl
                    } else {
                        if (requestType == NetworkController.RequestType.HTTP_AUTH) {
                            apiKey = true
                        }
                        headers = network.accountConfig.getHeaders(apiKey, true, network.defaultConfig.apiKey)
                        stringUrl = network.accountConfig.httpUrl
                    }
                    network.apiClient.newCall(
                        Request.Builder().headers(headers!!).post(RequestBody.create(
                            MediaType.parse("UTF-8"),
                            requestJson
                        )).url(stringUrl).build()
                    ).enqueue(CheckUrlHttpCallback(network,req,emitter))
                    return@create
                } catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version, null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as CheckUrlForFree.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err as Throwable)
                    }
                    return@create
                }
            } else if (requestType == NetworkController.RequestType.SOCKET) {
                try {
                    val encodeBody = RequestModel(req.id, req.version, req.method, req.params)
                    val type: Type = CheckUrlSocketRequestType().type
                    val requestJson = network.core.json.adapter<RequestModel<CheckUrlForFree.Params?>>(type).toJson(encodeBody)
                    // 30 s, passed to schedule as 30000 ms.
                    val requestTimeOut = 30L
                    val timeoutTask = Timer()
                    timeoutTask.schedule(
                        CheckUrlTimeoutTask(
                            req,
                            timeoutTask,
                            network,
                            emitter
                        ), (1000 * requestTimeOut)
                    )
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                        false,
                        timeoutTask,
                        CheckUrlSocketCallback(
                            req,
                            network,
                            emitter
                        )
                    )
                    // Registered before the send attempt so the timeout task can always find the
                    // id.
                    network.requests[req.id] = webSocketRequest
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        network.requests[req.id] = webSocketRequest
                        Logger.log(
                            network.TAG,
                            "sendRequest: $requestJson",
                            false,
                            Logger.LogType.Debug
                        )
                    } else {
                        network.requests[req.id] = webSocketRequest
                    }
                } catch (ex: Exception) {
                    Logger.log(
                        network.TAG,
                        if (ex.message == null) ex.toString() else ex.message as String,
                        req.method,
                        true
                    )
                    val decodeError = ResponseModel(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )
                    val resp = decodeError.result as CheckUrlForFree.Response?
                    if (resp != null) {
                        emitter.onNext(resp)
                        emitter.onComplete()
                    }
                    val err = decodeError.error
                    if (err != null) {
                        Logger.log(err)
                        emitter.tryOnError(err as Throwable)
                    }
                }

            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Decodes the body straight into TenorResult, with no ResponseModel wrapper.
     */
    private class TenorGifsCallback(
        private val network: NetworkController,
        private val controller : ChannelController,
        private val emitter: ObservableEmitter<TenorResult>
    ) : Callback  {

        override fun onResponse(call: Call, response: okhttp3.Response) {
            // Only status 200 is decoded. Any other code, including other 2xx codes, ends with the
            // same generic error as a network failure.
            if (response.code() == 200) {
                val tenorResult = try {
                    network.core.json.adapter<TenorResult>(
                        TenorResult::class.java
                    ).fromJson(response.body()?.string() ?: "")
                } catch (ex: Exception) {
                    // A decode failure is not logged here. It becomes the generic "Response null"
                    // error.
                    null
                }
                if (tenorResult != null) {
                    emitter.onNext(tenorResult)
                    emitter.onComplete()
                } else   {
                    emitter.onError(Throwable("Response null"))
                }
            } else {
                emitter.onError(Throwable("Response null"))
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            // The IOException detail is not passed on; the subscriber always sees the same generic
            // error.
            emitter.onError(Throwable("Response null"))
        }
    }

    fun requestTenorGifs(
        url: String,
    ): Observable<TenorResult> {
        return Observable.create<TenorResult> { emitter ->
            val network = core.network
            try {
                network.apiClient.newCall(
                    Request.Builder()
                        .post(RequestBody.create(MediaType.parse("UTF-8"), ""))
                        .url(url).build()
                ).enqueue(
                    TenorGifsCallback(network,this,emitter)
                )
            } catch (ex: Exception) {
                Logger.log(network.TAG + ":requestError", ex)
                // Failures while building or enqueuing the call, such as an unparseable URL
                // rejected by Request.Builder.url, are logged and then reported as the generic
                // error.
                emitter.onError(Throwable("Response null"))
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

}
