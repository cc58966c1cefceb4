/*
 * Handles system-level endpoint calls and server pushes. At construction it registers itself in
 * core storage and maps three notification methods to subscriber objects, which are handed this
 * controller. Each outgoing call builds a RequestModel from the request's id, version, method and
 * params and serializes it with a Moshi adapter. It then either POSTs the JSON through the OkHttp
 * client with an endpoint-specific callback, or stores it in network.requests as a
 * WebSocketRequest with a timeout timer and a response handler. Outcomes go back to the caller
 * through an RxJava emitter or a suspended continuation, or are only logged. Encoding failures
 * become an encode EndpointError.
 */
package nexus.core.controllers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.util.Log

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Timer
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.ApiKeyUnauthorizedNotify
import nexus.core.methods.system.ExporterWrite
import nexus.core.methods.system.GlobalSearch
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.methods.system.SetAppNavigation
import nexus.core.methods.system.SyncPushTokenNotify
import nexus.core.methods.system.SystemGetInfo
import nexus.core.methods.system.SystemInfoNotify
import nexus.core.methods.system.SystemPing
import nexus.core.util.Logger

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import okio.ByteString.Companion.encodeUtf8

/**
 * Needs an NCPCore whose network controller already exists, because the init block writes straight
 * into core.network.subscriptions during construction.
 */
class SystemController(core: NCPCore) : AnyController(core) {




    /**
     * Holds no per-account fields, so an account switch needs no work here.
     */
    override fun switchAccount(account: Account) {
    }

    /**
     * Neither socket state changes nor resyncs trigger anything in this controller; entries
     * already placed in network.requests are left as they are.
     */
    override fun socketChange(state: NetworkController.ConnectionState) {}
    override fun reSync() {}



    /**
     * Each subscription key is the method name read from a freshly built notify object, so a push
     * with that method is dispatched to the matching subscriber. Constructing a second
     * SystemController assigns the same keys again and replaces these entries and the storage
     * slot.
     */
    init {
        // Stored under a fixed key so other code can fetch this controller from core storage by
        // name.
        core.storage["SystemController"] = this

        // The subscriber gets both the network controller and this controller, so decoded pushes
        // can be routed back into the internal handlers below.
        core.network.subscriptions[SystemInfoNotify().method] =
            SystemInfoSubscriber(core.network, this)

        // Pushes reporting an unauthorized API key are dispatched to UnauthorizedNotifySubscriber.
        core.network.subscriptions[ApiKeyUnauthorizedNotify().method] =
            UnauthorizedNotifySubscriber(core.network, this)

        // Pushes asking for a push-token sync are dispatched to SynPushTokenSubscriber.
        core.network.subscriptions[SyncPushTokenNotify().method] =
            SynPushTokenSubscriber(core.network, this)
    }

    /**
     * The params carry nothing and are ignored. The connection is closed with true before
     * needUpdateAppEvent fires, so listeners of that event run after the network has been shut.
     */
    internal fun unauthorizedNotify(params: EmptyObject) {
        core.network.close(true)
        core.needUpdateAppEvent.invoke()
    }

    /**
     * Carries no data; it only relays the push to whoever listens on syncPushTokenEvent.
     */
    internal fun synPushToken(params: EmptyObject) {
        core.syncPushTokenEvent.invoke()
    }

    /**
     * A single push is wrapped in a one-element array because SyncSystemInfoBlock takes a batch.
     */
    internal fun notifySystemInfo(params: SystemInfoNotify.Params) {
        syncSystemInfo(arrayOf(params))
    }

    /**
     * Reads the database through the global NCPCore.instance rather than the injected core, then
     * runs one SyncSystemInfoBlock over the whole batch.
     */
    private fun syncSystemInfo(updates: Array<SystemInfoNotify.Params>) {
        NCPCore.instance.database.run(SyncSystemInfoBlock(updates))
    }

    /**
     * Cold Observable: nothing is sent until subscription, and each subscription builds and sends
     * a new ping. No scheduler is applied here, so encoding runs on the subscribing thread. The
     * HTTP call itself runs asynchronously through enqueue, and PingCallback holds the emitter to
     * deliver the reply.
     */
    fun sendPing(): Observable<SystemPing.Response> {
        return Observable.create { emitter ->
            val params = SystemPing.Params()
            val req = SystemPing(params)
            val network = core.network

            // The transport is fixed to HTTP, so the first branch runs and the request goes to the
            // account URL.
            val type = NetworkController.RequestType.HTTP
            // Timeout in seconds; it is multiplied by 1000 where a timer is scheduled, so 30
            // becomes 30000 ms.
            val timeOut = 30L

            when (type) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT,
                -> {
                    try {
                        // A new UUID is written into req before the model is built, so the id
                        // serialized in the body is the same id PingCallback later reads from req.
                        req.id = UUID.randomUUID().toString()
                        val model =
                            RequestModel(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                        // The type from PingParamsToken tells Moshi which generic RequestModel
                        // shape to serialize, because the model's params type cannot be recovered
                        // at runtime from a plain class.
                        val adapter: JsonAdapter<Any> =
                            network.core.json.adapter(PingParamsToken().type)
                        val json = adapter.toJson(model)
                        // The full JSON body is logged with the third argument false.
                        Logger.log(network.TAG, "request: $json", false)
                        val headers: Headers
                        val url: String
                        // HTTP_DEFAULT takes both headers and URL from defaultConfig. HTTP and
                        // HTTP_AUTH use accountConfig, whose first flag is true only for HTTP_AUTH
                        // and which also receives the default config's API key. With type HTTP,
                        // the account headers are built with that flag false.
                        if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }
                        // The serialized JSON is POSTed to the chosen URL; enqueue returns at once
                        // and the network thread later calls PingCallback.
                        val request = Request.Builder()
                            .headers(headers)
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                            .url(url)
                            .build()
                        // PingCallback receives req and the emitter, so it can match the reply to
                        // this request and end the stream.
                        network.apiClient.newCall(request)
                            .enqueue(PingCallback(network, req, emitter))
                    } catch (ex: Exception) {
                        // Any exception from adapter lookup, serialization or request building
                        // lands here and is logged with the third argument true.
                        Logger.log(network.TAG + ":encode", ex, true)
                        // The model is built with only the encode error, so the subscriber
                        // receives that error instead of a ping response.
                        val response = ResponseModel<SystemPing.Response>(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.getRequestEncodeError()
                        )
                        response.result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        // tryOnError delivers the error only if the downstream is still active; if
                        // the subscriber already disposed, the error is not delivered to it.
                        response.error?.let {
                            emitter.tryOnError(it)
                        }
                    }
                }

                NetworkController.RequestType.SOCKET -> {
                    try {

                        val model =
                            RequestModel(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                        val adapter: JsonAdapter<Any> =
                            network.core.json.adapter(PingParamsToken2().type)
                        val json = adapter.toJson(model)
                        // A separate Timer per request runs PingTimeoutTask on its own thread
                        // after 1000 × 30 = 30000 ms. The timer is also stored in the socket pack.
                        val timeOutTimer = Timer()
                        timeOutTimer.schedule(
                            PingTimeoutTask(
                                req,
                                timeOutTimer,
                                network,
                                emitter
                            ), 1000 * timeOut
                        )
                        // The pack bundles the request id, the UTF-8 bytes of the JSON, the
                        // literal false, the timer and a PingResponseHandler holding the emitter.
                        val socketPack = NetworkController.WebSocketRequest(
                            req.id,
                            json.encodeUtf8(),
                            false,
                            timeOutTimer,
                            PingResponseHandler(
                                req,
                                network,
                                emitter,
                            )
                        )
                        // The pack is stored under req.id before anything is written to the
                        // socket, so the entry already exists if a reply arrives straight after
                        // sendRequest.
                        network.requests[req.id] = socketPack
                        // Data is written only when the state is SYNCED or CONNECTED; in any other
                        // state the pack stays in network.requests unsent.
                        if (network.currentState == NetworkController.ConnectionState.SYNCED ||
                            network.currentState == NetworkController.ConnectionState.CONNECTED
                        ) {
                            network.socket.sendRequest(socketPack.byteString)
                            // sent is set only after sendRequest returns without throwing.
                            socketPack.sent = true
                            network.requests[req.id] = socketPack
                            Logger.log(
                                network.TAG,
                                "sendRequest: $json",
                                false,
                                Logger.LogType.Debug
                            )
                        } else {
                            network.requests[req.id] = socketPack
                        }
                    } catch (ex: Exception) {
                        Logger.log(
                            network.TAG,
                            ex.message ?: ex.toString(),
                            req.method,
                            send = true
                        )
                        // Here result is passed as null explicitly, so only the error block below
                        // runs and the stream ends with onError.
                        val response = ResponseModel<SystemPing.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.getRequestEncodeError()
                        )
                        response.result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        response.error?.let {
                            emitter.tryOnError(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: returns nothing, and the caller never learns whether the post succeeded.
     * Everything up to enqueue or sendRequest runs on the calling thread.
     */
    fun postEndpointErrors(params: PostEndpointErrors.Params) {
        val req = PostEndpointErrors(params)
        val network = core.network
        // Example: with network.isConnected true the errors go over the socket; with it false they
        // go by an HTTP POST whose header flag is switched on because the type is HTTP_AUTH.
        val type =
            if (network.isConnected) NetworkController.RequestType.SOCKET else NetworkController.RequestType.HTTP_AUTH
        // Seconds; scheduled below as 1000 × 30 = 30000 ms.
        val timeOut = 30L

        when (type) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT,
            -> {
                try {
                    // The fresh UUID is set before serialization so the body and
                    // PostEndpointErrorsCallback see the same id.
                    req.id = UUID.randomUUID().toString()
                    val model =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                    // PostEndpointErrorsRequestType provides the generic RequestModel type Moshi
                    // needs for this payload.
                    val adapter: JsonAdapter<Any> =
                        network.core.json.adapter(PostEndpointErrorsRequestType().type)
                    val json = adapter.toJson(model)
                    Logger.log(network.TAG, "request: $json", false)
                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT cannot occur here, since type is either SOCKET or HTTP_AUTH, so
                    // the account URL and headers are used.
                    if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    } else {
                        headers = network.accountConfig.getHeaders(
                            type == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            network.defaultConfig.apiKey
                        )
                        url = network.accountConfig.httpUrl
                    }
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                        .url(url)
                        .build()
                    // The callback gets req but no emitter or continuation, since no caller is
                    // waiting on a result.
                    network.apiClient.newCall(request)
                        .enqueue(PostEndpointErrorsCallback(network, req))
                } catch (ex: Exception) {
                    // Serialization or request-building failures are logged with the third
                    // argument true.
                    Logger.log(network.TAG + ":encode", ex, true)
                    val response =
                        ResponseModel<PostEndpointErrors.Response>(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.getRequestEncodeError()
                        )
                    if (response.result != null) {
                    }
                    // An encoding failure only reaches logcat under the tag "TAG"; nothing is
                    // thrown to the caller.
                    if (response.error != null) {
                        Log.e("TAG", "postEndpointErrors: ${response.error!!.message}")
                    }
                }
            }

            NetworkController.RequestType.SOCKET -> {
                try {


                    val model =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                    // PostEndpointErrorsRequestTypeSecond supplies the adapter type for the socket
                    // form of the same model.
                    val adapter: JsonAdapter<Any> =
                        network.core.json.adapter(PostEndpointErrorsRequestTypeSecond().type)
                    val json = adapter.toJson(model)
                    // After 30000 ms the timer runs PostEndpointErrorsTimeoutTask, which gets req,
                    // the timer and the network but no emitter.
                    val timeOutTimer = Timer()
                    timeOutTimer.schedule(
                        PostEndpointErrorsTimeoutTask(
                            req,
                            timeOutTimer,
                            network
                        ), 1000 * timeOut
                    )
                    // PostEndpointErrorsDecodeHandler handles the socket reply without passing
                    // anything back to the caller.
                    val socketPack = NetworkController.WebSocketRequest(
                        req.id,
                        json.encodeUtf8(),
                        false,
                        timeOutTimer,
                        PostEndpointErrorsDecodeHandler(
                            req,
                            network,
                        )
                    )
                    // The pack is stored before sending, so a reply arriving straight after
                    // sendRequest still finds its entry by id.
                    network.requests[req.id] = socketPack
                    // When isConnected was true but the state is neither SYNCED nor CONNECTED, the
                    // pack only waits in network.requests.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED ||
                        network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        network.socket.sendRequest(socketPack.byteString)
                        socketPack.sent = true
                        network.requests[req.id] = socketPack
                        Logger.log(
                            network.TAG,
                            "sendRequest: $json",
                            false,
                            Logger.LogType.Debug
                        )
                    } else {
                        network.requests[req.id] = socketPack
                    }
                } catch (ex: Exception) {
                    // Socket-side failures are logged with the request method and send = true.
                    Logger.log(
                        network.TAG,
                        ex.message ?: ex.toString(),
                        req.method,
                        send = true
                    )
                    // result is passed as null, so only the logcat line below runs.
                    val response = ResponseModel<PostEndpointErrors.Response>(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.getRequestEncodeError()
                    )
                    if (response.result != null) {
                    }
                    if (response.error != null) {
                        Log.e("TAG", "postEndpointErrors: ${response.error!!.message}")
                    }
                }
            }
        }
    }

    /**
     * Cold Observable keyed by systemId: each subscription issues a new request. No scheduler is
     * applied, so encoding runs on the subscriber's thread, and GetSystemInfoCallback holds the
     * emitter for the asynchronous reply.
     */
    fun getSystemInfo(systemId: String): Observable<SystemGetInfo.Response> {
        return Observable.create { emitter ->
            val params = SystemGetInfo.Params(systemId)
            val req = SystemGetInfo(params)
            val network = core.network

            // The transport is fixed to HTTP, so the request is POSTed to the account URL with the
            // header flag false.
            val type = NetworkController.RequestType.HTTP
            val timeOut = 30L

            when (type) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT,
                -> {
                    try {
                        // The id is assigned before building the model, so GetSystemInfoCallback
                        // can match the reply through req.id.
                        req.id = UUID.randomUUID().toString()
                        val model =
                            RequestModel(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                        // GetSystemInfoRequestType fixes the generic RequestModel type that Moshi
                        // serializes for this endpoint.
                        val adapter: JsonAdapter<Any> =
                            network.core.json.adapter(GetSystemInfoRequestType().type)
                        val json = adapter.toJson(model)
                        Logger.log(network.TAG, "request: $json", false)
                        val headers: Headers
                        val url: String
                        if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }
                        // The call is enqueued on OkHttp's dispatcher; the callback, not this
                        // method, emits the response or the error.
                        val request = Request.Builder()
                            .headers(headers)
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                            .url(url)
                            .build()
                        network.apiClient.newCall(request)
                            .enqueue(GetSystemInfoCallback(network, req, emitter))
                    } catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        // Encoding failures become an encode EndpointError delivered through
                        // tryOnError, so the subscriber sees onError.
                        val response = ResponseModel<SystemGetInfo.Response>(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.getRequestEncodeError()
                        )
                        response.result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        response.error?.let {
                            emitter.tryOnError(it)
                        }
                    }
                }

                NetworkController.RequestType.SOCKET -> {
                    try {

                        val model =
                            RequestModel(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                        val adapter: JsonAdapter<Any> =
                            network.core.json.adapter(SystemControllerGetSystemInfoRequestType().type)
                        val json = adapter.toJson(model)
                        // The per-request timer fires GetSystemInfoTimeoutTask after 30000 ms with
                        // the emitter.
                        val timeOutTimer = Timer()
                        timeOutTimer.schedule(
                            GetSystemInfoTimeoutTask(
                                req,
                                timeOutTimer,
                                network,
                                emitter
                            ), 1000 * timeOut
                        )
                        val socketPack = NetworkController.WebSocketRequest(
                            req.id,
                            json.encodeUtf8(),
                            false,
                            timeOutTimer,
                            GetSystemInfoDecodeHandler(
                                req,
                                network,
                                emitter,
                            )
                        )
                        // The pack is registered under req.id ahead of sending.
                        network.requests[req.id] = socketPack
                        // Only a SYNCED or CONNECTED socket gets the bytes right away; otherwise
                        // the pack waits in network.requests.
                        if (network.currentState == NetworkController.ConnectionState.SYNCED ||
                            network.currentState == NetworkController.ConnectionState.CONNECTED
                        ) {
                            network.socket.sendRequest(socketPack.byteString)
                            socketPack.sent = true
                            network.requests[req.id] = socketPack
                            Logger.log(
                                network.TAG,
                                "sendRequest: $json",
                                false,
                                Logger.LogType.Debug
                            )
                        } else {
                            network.requests[req.id] = socketPack
                        }
                    } catch (ex: Exception) {
                        Logger.log(
                            network.TAG,
                            ex.message ?: ex.toString(),
                            req.method,
                            send = true
                        )
                        // result is null, so the error path ends the stream.
                        val response = ResponseModel<SystemGetInfo.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.getRequestEncodeError()
                        )
                        response.result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        response.error?.let {
                            emitter.tryOnError(it)
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns at once. A new CoroutineScope on Dispatchers.IO launches ExporterWriteSender, which
     * is invoked with the launched coroutine's own scope. The scope has no parent job, so the
     * write is not cancelled together with the caller.
     */
    fun exporterWrite(events: Array<ExporterWrite.Event>) {
        CoroutineScope(Dispatchers.IO).launch {
            ExporterWriteSender(events, this@SystemController)(this)
        }
    }

    /**
     * Runs a global search.
     * @param text String to search for
     * @param size Number of items wanted
     * @param from Index of the first item
     * @param index Type of data to search in
     * [from] and [size] are used to implement pagination
     */
    fun requestGlobalSearch(
        text: String, size: Int, from: Int, index: String
    ): Observable<GlobalSearch.Response> {
        // Encoding and sending run on an RxJava IO thread because of subscribeOn. Responses and
        // errors are delivered on the Android main thread because of observeOn.
        return Observable.create<GlobalSearch.Response> { emitter ->
            requestGlobalSearchEmit(text, size, from, index, emitter!!)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the global NCPCore.instance network rather than the injected core, and always
     * terminates the emitter through a callback, a handler, a timeout task or the encode-error
     * path.
     */
    private fun requestGlobalSearchEmit(
        text: String,
        size: Int,
        from: Int,
        index: String,
        emitter: ObservableEmitter<GlobalSearch.Response>
    ) {

        // Example: text "abc", size 20 and from 40 ask for the third page of 20 results in the
        // given index.
        val params = GlobalSearch.Params(
            text = text, size = size, from = from, index = index
        )
        val req = GlobalSearch(params)
        val network = NCPCore.instance.network

        // The transport is fixed to SOCKET, so the search goes over the websocket and the HTTP
        // branch is not taken.
        val type = NetworkController.RequestType.SOCKET
        // In seconds; the timer below uses 1000 × 30 = 30000 ms.
        val timeOut = 30L

        when (type) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT,
            -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val model =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                    val adapter: JsonAdapter<Any> =
                        network.core.json.adapter(GlobalSearchRequestType().type)
                    // GlobalSearchRequestType supplies the generic RequestModel type for the HTTP
                    // form.
                    val json = adapter.toJson(model)
                    Logger.log(network.TAG, "request: $json", false)
                    val headers: Headers
                    val url: String
                    if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    } else {
                        headers = network.accountConfig.getHeaders(
                            type == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            network.defaultConfig.apiKey
                        )
                        url = network.accountConfig.httpUrl
                    }
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json))
                        .url(url)
                        .build()
                    // GlobalSearchCallback receives the emitter, so the HTTP reply reaches the
                    // subscriber on the main thread through observeOn.
                    network.apiClient.newCall(request).enqueue(GlobalSearchCallback(network, req, emitter))
                } catch (ex: Exception) {
                    Logger.log(network.TAG + ":encode", ex, true)
                    // The encode error is built into a ResponseModel and delivered through
                    // tryOnError.
                    val response = ResponseModel<GlobalSearch.Response>(
                        req.method, req.id, req.version, error = EndpointError.getRequestEncodeError()
                    )
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.SOCKET -> {
                try {

                    val model =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                    // GlobalSearchParamsToken supplies the generic RequestModel type for the
                    // socket form.
                    val adapter: JsonAdapter<Any> =
                        network.core.json.adapter(GlobalSearchParamsToken().type)
                    val json = adapter.toJson(model)
                    // One Timer per search runs GlobalSearchTimeoutTask on the timer's own thread
                    // after 30000 ms. The task receives the emitter and the timer so it can act on
                    // this stream.
                    val timeOutTimer = Timer()
                    timeOutTimer.schedule(
                        GlobalSearchTimeoutTask(
                            req,
                            timeOutTimer,
                            network,
                            emitter
                        ), 1000 * timeOut
                    )
                    // The pack carries the id, the JSON as UTF-8 bytes, the literal false, the
                    // timer and GlobalSearchResponseHandler, which holds the emitter for the
                    // reply.
                    val socketPack = NetworkController.WebSocketRequest(
                        req.id,
                        json.encodeUtf8(),
                        false,
                        timeOutTimer,
                        GlobalSearchResponseHandler(
                            req,
                            network,
                            emitter,
                        )
                    )
                    // Registered before sending, so a fast reply can be matched by id.
                    network.requests[req.id] = socketPack
                    // If the socket is neither SYNCED nor CONNECTED, the search is only queued in
                    // network.requests with sent left unchanged.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED ||
                        network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        network.socket.sendRequest(socketPack.byteString)
                        // Marked as sent only once sendRequest has returned without throwing.
                        socketPack.sent = true
                        network.requests[req.id] = socketPack
                        Logger.log(
                            network.TAG,
                            "sendRequest: $json",
                            false,
                            Logger.LogType.Debug
                        )
                    } else {
                        network.requests[req.id] = socketPack
                    }
                } catch (ex: Exception) {
                    // Failures are logged with the method name and send = true before the
                    // subscriber is notified.
                    Logger.log(
                        network.TAG,
                        ex.message ?: ex.toString(),
                        req.method,
                        send = true
                    )
                    // With result passed as null, the subscriber receives only the encode error,
                    // on the main thread.
                    val response = ResponseModel<GlobalSearch.Response>(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.getRequestEncodeError()
                    )
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }
        }
    }


    /**
     * Suspends until the continuation is resumed, either by SetAppNavigationDecodeListener,
     * SetAppNavigationTimeoutTask or the encode-error path below. Failed encoding returns null to
     * the caller instead of throwing.
     */
    suspend fun setAppNavigation(navigations: Array<SetAppNavigation.Navigation>): SetAppNavigation.Response? {
        return suspendCancellableCoroutine { obs ->
            val params = SetAppNavigation.Params(navigations = navigations)
            val req = SetAppNavigation(params)
            val network = NCPCore.instance.network

            // The transport is fixed to SOCKET, so the navigation list is sent over the websocket.
            val type = NetworkController.RequestType.SOCKET
            // Seconds; the timer below fires after 30000 ms.
            val timeOut = 30L

            when (type) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT,
                -> {
                    try {
                        // The id is set before the model is built, so the body and
                        // SetAppNavigationCallback agree on it.
                        req.id = UUID.randomUUID().toString()
                        val model =
                            RequestModel(
                                req.id, req.version, req.method, req.params
                            )
                        val adapter: JsonAdapter<Any> =
                            network.core.json.adapter(SetAppNavigationRequestType().type)
                        val json = adapter.toJson(model)
                        Logger.log(network.TAG, "request: $json", false)
                        val headers: Headers
                        val url: String
                        if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }
                        val request = Request.Builder().headers(headers)
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json)).url(url).build()
                        // SetAppNavigationCallback receives the continuation so it can resume the
                        // suspended caller when the HTTP reply arrives.
                        network.apiClient.newCall(request).enqueue(SetAppNavigationCallback(network, req, obs))
                    } catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        // The model is built with only the encode error, so the error branch
                        // resumes the caller with null.
                        val response = ResponseModel<SetAppNavigation.Response>(
                            req.method, req.id, req.version, error = EndpointError.getRequestEncodeError()
                        )
                        response.result?.let {
                            obs.resume(it)
                        }
                        response.error?.let {
                            Logger.log("setAppNavigation", it)
                            obs.resume(null)
                        }
                    }
                }

                NetworkController.RequestType.SOCKET -> {
                    try {

                        val model =
                            RequestModel(
                                req.id, req.version, req.method, req.params
                            )
                        // SetAppNavigationParamsToken supplies the generic RequestModel type for
                        // the socket form.
                        val adapter: JsonAdapter<Any> =
                            network.core.json.adapter(SetAppNavigationParamsToken().type)
                        val json = adapter.toJson(model)
                        val timeOutTimer = Timer()
                        // SetAppNavigationTimeoutTask gets the continuation, so it can resume the
                        // caller after 30000 ms with no reply.
                        timeOutTimer.schedule(
                            SetAppNavigationTimeoutTask(
                                req, timeOutTimer, network, obs
                            ), 1000 * timeOut
                        )
                        // SetAppNavigationDecodeListener holds the continuation and resumes it
                        // when the socket reply is decoded.
                        val socketPack = NetworkController.WebSocketRequest(
                            req.id, json.encodeUtf8(), false, timeOutTimer, SetAppNavigationDecodeListener(
                                req,
                                network,
                                obs,
                            )
                        )
                        // Stored under req.id before sending, so the reply can be matched.
                        network.requests[req.id] = socketPack
                        // In any state other than SYNCED or CONNECTED, the pack stays queued and
                        // the caller stays suspended.
                        if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            network.socket.sendRequest(socketPack.byteString)
                            socketPack.sent = true
                            network.requests[req.id] = socketPack
                            Logger.log(
                                network.TAG, "sendRequest: $json", false, Logger.LogType.Debug
                            )
                        } else {
                            network.requests[req.id] = socketPack
                        }
                    } catch (ex: Exception) {
                        Logger.log(
                            network.TAG, ex.message ?: ex.toString(), req.method, send = true
                        )
                        // result is passed as null, so the caller is resumed with null after the
                        // error is logged under "setAppNavigation".
                        val response = ResponseModel<SetAppNavigation.Response>(
                            req.method, req.id, req.version, null, EndpointError.getRequestEncodeError()
                        )
                        response.result?.let {
                            obs.resume(it)
                        }
                        response.error?.let {
                            Logger.log("setAppNavigation", it)
                            obs.resume(null)
                        }
                    }
                }
            }
        }
    }
}
