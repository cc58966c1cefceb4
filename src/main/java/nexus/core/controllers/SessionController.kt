/*
 * Drives the session and login endpoints over the shared network controller. Each request method
 * wraps its arguments in a Params object and serializes a RequestModel envelope. On the socket
 * path it selects, it then schedules a 30-second timeout, records the request in
 * core.network.requests and sends it at once if the connection is SYNCED or CONNECTED; the HTTP
 * path instead posts the JSON through the OkHttp client. Methods returning Observable do this work
 * per subscription on the io scheduler and deliver on the Android main thread, handing their
 * emitter to per-method response handlers, timeout tasks and callbacks. Construction stores the
 * controller in core storage for the NCPCore.session property and registers notification handlers
 * that call back into notifyUnauthorized, notifySessionSuspended and notifySetLocation, so it must
 * be built before session is read or those notifications arrive.
 */
package nexus.core.controllers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.annotation.SuppressLint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointErrorObj
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthPasswordLogin
import nexus.core.methods.auth.AuthSendCode
import nexus.core.methods.auth.AuthValidCode
import nexus.core.methods.session.GetSessions
import nexus.core.methods.session.LogOut
import nexus.core.methods.session.RemoveSessions
import nexus.core.methods.session.RequireGeoLocationNotify
import nexus.core.methods.session.SessionSuspendedNotify
import nexus.core.methods.session.SessionUnauthorizedNotify
import nexus.core.methods.session.SetLanguage
import nexus.core.methods.session.SetLocation
import nexus.core.methods.session.SetTrusted
import nexus.core.methods.session.UpdatePushToken
import nexus.core.methods.session.WrongDevice
import nexus.core.util.Logger
import nexus.core.util.Storage
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Silences Android lint's CheckResult warning for the whole class, which would otherwise flag
 * calls whose return value is discarded. Everything the controller uses comes through the NCPCore
 * it is built from: connection state, the pending-request map, JSON adapters, header configs and
 * the OkHttp client all sit on core.network.
 */
@SuppressLint("CheckResult")
class SessionController(core: NCPCore) : AnyController(core) {

    /**
     * Runs once per construction: the storage entry is written first, then three handlers are
     * assigned into core.network.subscriptions, each keyed by a notification's method name. A
     * later controller assigning the same keys takes those slots over.
     */
    init {
        // The NCPCore.session property at the end of this file reads this entry back and throws if
        // it was never written.
        core.storage["SessionController"] = this

        with (core.network) {
            // A throwaway SessionUnauthorizedNotify instance is built only to read its method name
            // as the key. Inside with(core.network), plain this is the NetworkController and
            // this@SessionController is the controller, so the handler gets both.
            subscriptions [SessionUnauthorizedNotify().method] =
                UnauthorizedNotificationHandler(this, this@SessionController)
        }

        with (core.network) {
            // Same pattern for SessionSuspendedNotify; its handler ends in notifySessionSuspended
            // below.
            subscriptions [SessionSuspendedNotify().method] =
                SessionSuspendedNotificationHandler(this, this@SessionController)
        }

        with (core.network) {
            // Keyed by RequireGeoLocationNotify's method; this handler decodes
            // RequireGeoLocationNotify.Params rather than EndpointErrorObj and passes them to
            // notifySetLocation.
            subscriptions [RequireGeoLocationNotify().method] =
                SetLocationNotificationHandler(this, this@SessionController)
        }
    }

    /**
     * This and the next two overrides have empty bodies, so account switches, socket state changes
     * and resyncs leave the storage entry, the registered notification handlers and the pending
     * requests as they are.
     */
    override fun switchAccount(account: Account) {}

    override fun socketChange(state: nexus.core.controllers.NetworkController.ConnectionState) {}

    override fun reSync() {}

    /**
     * Each constant carries a numeric code and one Throwable named after the constant. That
     * Throwable is created once, when the enum class initializes, so every use of a constant's
     * error shares the same instance. Its stack trace points at enum initialization, not at the
     * place it is thrown.
     */
    enum class SessionErrors(var code: Int) {
        currentAccountNotFound(0),
        currentPushTokenAlreadExist(1);

        val error = Throwable(name)
    }

    //called by subscriber
    internal fun notifyUnauthorized(params: EndpointErrorObj) {
        // The reason is logged before the account check, so it is recorded even when nobody is
        // logged in. With a current account, the socket is closed, the account is logged out and
        // its id is pushed to sessionUnauthorizedEvent, in that order, so event subscribers run
        // after the logout. With no current account nothing else happens.
        Logger.log("SessionController", "notifyUnauthorized: ${params.reason}")
        core.currentAccount?.let { account ->
            core.network.close(true)
            // Passes true as the second argument, whereas requestLogOut's encode-failure path
            // calls logout with false.
            core.logout(account, true)
            core.sessionUnauthorizedEvent.accept(account.accountId)
        }
    }

    //called by subscriber
    internal fun notifySessionSuspended(params: EndpointErrorObj) {
        // Unlike notifyUnauthorized, this leaves the connection and the login alone. It only logs
        // the reason and, when an account is current, publishes that account's id on
        // sessionSuspendedEvent.
        Logger.log("SessionController", "notifySessionSuspended: ${params.reason}")

        core.currentAccount?.let { account ->
            core.sessionSuspendedEvent.accept(account.accountId)
        }
    }

    //called by subscriber

    internal fun notifySetLocation(params: RequireGeoLocationNotify.Params) {
    }

    /**
     * Returns at once after launching on Dispatchers.IO, so the caller gets no result or error.
     * The request goes out as HTTP_AUTH through core.network.request with the account and session
     * ids passed in, not taken from core.currentAccount.
     */
    fun requestWrongDevice(accountId: String, sessionId: String, pushType: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val req = WrongDevice(WrongDevice.Params(accountId, sessionId, pushType))
            // The callback checks result and error separately, so a response carrying both logs
            // both.
            core.network.request(req, NetworkController.RequestType.HTTP_AUTH) { response ->
                response.result?.let { res ->
                    Logger.log("SessionController", "requestWrongDevice: $res")
                }
                response.error?.let {
                    Logger.log("SessionController", it)
                }
            }
        }
    }

    /**
     * Returns Unit, so the caller never learns the outcome. UpdatePushTokenResponseHandler,
     * UpdatePushTokenTimeoutTask and UpdatePushTokenCallback are built without an emitter, and on
     * encode failure the error is only logged.
     */
    fun requestUpdatePushToken(devToken: Boolean, tokenType: Int, token: String) {
        val params = UpdatePushToken.Params(
            devToken,
            tokenType,
            token
        )

        val req =
            UpdatePushToken(params)
        // requestType is a fixed local value, so the when below takes the SOCKET branch. Setting
        // it to HTTP, HTTP_AUTH or HTTP_DEFAULT would select the second branch, which picks its
        // own headers, URL and OkHttp callback; the same switch sits in every request method
        // below.
        val requestType = NetworkController.RequestType.SOCKET
        // Seconds; Timer.schedule expects milliseconds, so 1000 * 30 gives 30000 ms before the
        // timeout task fires.
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    // The envelope carries id, version, method and params. The cast throws
                    // ClassCastException for params that are not a NetworkObject, and the catch
                    // below reports that as requestEncodeError.
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // Encodes with the Type supplied by UpdatePushTokenRequestTypeAlt; the HTTP
                    // branch uses UpdatePushTokenRequestType instead.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            UpdatePushTokenRequestTypeAlt().type
                        ).toJson(data)
                    // One Timer per request, scheduled before registration and sending. The
                    // 30-second countdown therefore runs even when the socket is not ready to send
                    // now. The same Timer object is handed to the task and stored in the
                    // WebSocketRequest.
                    val timer = Timer()
                    timer.schedule(
                        UpdatePushTokenTimeoutTask(
                            req,
                            timer,
                            core.network
                        ), 1000 * timeOut
                    )
                    // Registering under req.id before sending means the entry exists before any
                    // reply for that id can come back. The entry starts with sent = false and
                    // holds the UTF-8 bytes of the JSON (Kotlin's default charset for
                    // toByteArray), the timer and the response handler.
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            UpdatePushTokenResponseHandler(
                                req,
                                core.network
                            )
                        )
                    // Sends only when the connection is SYNCED or CONNECTED. In any other state
                    // the entry stays in requests with sent = false and this method makes no
                    // further attempt, while the timer keeps running.
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        // Flagged as sent only after sendRequest returned without throwing.
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    // Any exception in the try lands here: the params cast, encoding, Timer
                    // scheduling, map insertion or the socket send. Every one of them is reported
                    // as requestEncodeError, including a failure in the send itself.
                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    // This method has no emitter, so the error model's result branch is empty and
                    // its error branch only logs.
                    val err = ResponseModel<UpdatePushToken.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                    }
                    err.error?.let {
                        Logger.log(it)
                    }
                }
            }

            // All three HTTP types share this branch; they encode the same way and differ only in
            // the headers and URL chosen below.
            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    // The HTTP path replaces the request's id with a random UUID before encoding,
                    // so the id in the posted JSON differs from the one the request object was
                    // created with.
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    // Uses UpdatePushTokenRequestType's Type here, not the Alt Type used on the
                    // socket path.
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        UpdatePushTokenRequestType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                // HTTP_DEFAULT takes the default config's headers with (false,
                                // true). HTTP and HTTP_AUTH take the account config's headers plus
                                // the default config's apiKey, with only HTTP_AUTH passing true
                                // first: HTTP_AUTH calls getHeaders(true, true, apiKey) and HTTP
                                // calls getHeaders(false, true, apiKey).
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                // The URL follows the same split as the headers:
                                // defaultConfig.httpUrl for HTTP_DEFAULT and accountConfig.httpUrl
                                // otherwise. HTTP and HTTP_AUTH therefore hit the same URL and
                                // differ only in headers.
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // enqueue hands the call to OkHttp's dispatcher and returns at
                                // once. Network failures and responses go to
                                // UpdatePushTokenCallback and never reach the catch below.
                                core.network.apiClient.newCall(request).enqueue(
                                    UpdatePushTokenCallback(
                                        core.network,
                                        req
                                    )
                                )
                } catch (ex: Exception) {
                    // Only exceptions thrown while building and enqueuing the call arrive here;
                    // they are logged under the network tag with an ":encode" suffix.
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    // Same error model as the socket catch, so both paths surface
                    // requestEncodeError identically.
                    val err = ResponseModel<UpdatePushToken.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                    }
                    err.error?.let {
                        Logger.log(it)
                    }
                }
        }
    }

    /**
     * Returns a cold Observable: nothing is encoded or sent until subscription, and each
     * subscription builds and sends its own RemoveSessions request with its own Timer. The block
     * runs on Schedulers.io and results are observed on the Android main thread. The emitter goes
     * to RemoveSessionResponseHandler, RemoveSessionTimeoutTask and RemoveSessionCallback.
     */
    fun requestRemoveSession(
        sessionId: String
    ): Observable<RemoveSessions.Response> = Observable.create<RemoveSessions.Response> { emitter ->
        val params = RemoveSessions.Params(
            sessionId
        )

        val req =
            RemoveSessions(params)
        // Fixed to SOCKET, so the socket branch runs.
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // Encodes with RemoveSessionRequestToken's Type on the socket path; the HTTP
                    // branch uses RemoveSessionRequestType.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            RemoveSessionRequestToken().type
                        ).toJson(data)
                    // The emitter is passed to the timeout task as well as to the response handler
                    // registered below, so both hold a way to end this subscription.
                    val timer = Timer()
                    timer.schedule(
                        RemoveSessionTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            RemoveSessionResponseHandler(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    // When the exception has no message, its toString is logged instead; an
                    // IllegalStateException() with no message, for example, logs as
                    // "java.lang.IllegalStateException". req.method is passed along so the log
                    // names the failing call.
                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<RemoveSessions.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    // If the error model holds a result, onNext comes before onComplete. That
                    // order matters because a create emitter drops onNext once onComplete has been
                    // called.
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // tryOnError returns false and drops the error if the subscriber has already
                    // disposed, instead of routing it to RxJavaPlugins.onError as onError would.
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        RemoveSessionRequestType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // After enqueue the block returns without emitting, so on this
                                // path any emission has to come from RemoveSessionCallback, which
                                // holds the emitter.
                                core.network.apiClient.newCall(request).enqueue(
                                    RemoveSessionCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    // An exception here means the call was never enqueued, so the subscriber gets
                    // requestEncodeError through tryOnError below.
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<RemoveSessions.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Takes no arguments: GetSessions.Params is built empty. Otherwise it follows the same
     * cold-Observable flow as requestRemoveSession, using the GetSessions handler, timeout task
     * and callback with the same emitter.
     */
    fun requestGetSessions(

    ): Observable<GetSessions.Response> = Observable.create<GetSessions.Response> { emitter ->
        val params = GetSessions.Params()

        val req =
            GetSessions(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // Socket path encodes with GetSessionsRequestTypeTokenAlt's Type; the HTTP
                    // branch below uses GetSessionsRequestTypeToken.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            GetSessionsRequestTypeTokenAlt().type
                        ).toJson(data)
                    val timer = Timer()
                    timer.schedule(
                        GetSessionsTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            GetSessionsResponseHandler(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    // Same error reporting as requestRemoveSession: logged with the method name,
                    // then delivered with tryOnError.
                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<GetSessions.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    // GetSessionsRequestToken's non-Alt Type is used for the HTTP body.
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        GetSessionsRequestTypeToken().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // GetSessionsCallback receives the emitter, since this branch
                                // emits nothing itself after enqueue.
                                core.network.apiClient.newCall(request).enqueue(
                                    GetSessionsCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<GetSessions.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Cold Observable for LogOut, with empty Params. Its timeout task, response handler and
     * callback each receive this controller as well as the emitter. Its encode-failure paths log
     * the current account out locally before emitting a result.
     */
    fun requestLogOut(

    ): Observable<LogOut.Response> = Observable.create<LogOut.Response> { emitter ->
        val params = LogOut.Params()

        val req =
            LogOut(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // Encodes with LogOutRequestToken2's Type here; the HTTP branch uses
                    // LogOutRequestToken.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            LogOutRequestToken2().type
                        ).toJson(data)
                    // LogOutTimeoutTask is the only timeout task in this file that is given
                    // this@SessionController.
                    val timer = Timer()
                    timer.schedule(
                        LogOutTimeoutTask(
                            req,
                            timer,
                            core.network,
                            this@SessionController,
                            emitter
                        ), 1000 * timeOut
                    )
                    // LogOutResponseHandler also gets this@SessionController, so socket replies
                    // are handled with access to the controller and, through it, to core.
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            LogOutResponseHandler(
                                req,
                                core.network,
                                this@SessionController,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<LogOut.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    // When the error model carries a result, the current account is logged out
                    // with false as the second argument before the result is emitted and the
                    // stream completed. A null currentAccount skips the logout but still emits.
                    err.result?.let {
                         if (core.currentAccount != null) {
                             core.logout(core.currentAccount!!, false)
                         }
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // The error path only notifies the subscriber; no local logout happens here.
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        LogOutRequestToken().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // LogOutCallback gets the controller as well, matching the socket
                                // path's handler and timeout task.
                                core.network.apiClient.newCall(request).enqueue(
                                    LogOutCallback(
                                        core.network,
                                        req,
                                        this@SessionController,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<LogOut.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    // Same logout-then-emit order as the socket branch's catch.
                    err.result?.let {
                         if (core.currentAccount != null) {
                             core.logout(core.currentAccount!!, false)
                         }
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    //TODO need to return response
    fun requestSetLanguage(
        lang: String
    ) {
        // The method returns Unit, so the caller cannot observe the outcome.
        // SetLanguageTimeoutTask, SetLanguageResponseHandler and SetLanguageCallback are built
        // without an emitter, and encode failures are only logged.
        val params = SetLanguage.Params(
            lang
        )

        val req =
            SetLanguage(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // Socket path uses SetLanguageParamsType's Type; the HTTP branch uses
                    // SetLanguageRequestType.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            SetLanguageParamsType().type
                        ).toJson(data)
                    val timer = Timer()
                    timer.schedule(
                        SetLanguageTimeoutTask(
                            req,
                            timer,
                            core.network
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            SetLanguageResponseHandler(
                                req,
                                core.network
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<SetLanguage.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    // Empty: with no emitter, a result in the error model has nowhere to go.
                    err.result?.let {
                    }
                    err.error?.let {
                        Logger.log(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        SetLanguageRequestType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // SetLanguageCallback receives only the network controller and the
                                // request.
                                core.network.apiClient.newCall(request).enqueue(
                                    SetLanguageCallback(
                                        core.network,
                                        req
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<SetLanguage.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                    }
                    err.error?.let {
                        Logger.log(it)
                    }
                }
        }
    }

    /**
     * Wraps the coordinates into SetLocation.GeoLocation with longitude first, then latitude,
     * matching this method's parameter order. requestSetLocation(20.4, 44.8) sends longitude 20.4
     * and latitude 44.8, so a caller passing latitude first swaps them without any error.
     */
    fun requestSetLocation(
        longitude: Double,
        latitude: Double
    ): Observable<SetLocation.Response> = Observable.create<SetLocation.Response> { emitter ->
        val location = SetLocation.GeoLocation(
        longitude,
        latitude
    )
        val params = SetLocation.Params(
            location
        )

        val req =
            SetLocation(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // Socket path encodes with SetLocationRequestParamsType's Type; the HTTP
                    // branch uses SetLocationParamsType.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            SetLocationRequestParamsType().type
                        ).toJson(data)
                    // SetLocationTimeoutTask receives the emitter, as in the other Observable
                    // methods.
                    val timer = Timer()
                    timer.schedule(
                        SetLocationTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            SetLocationResponseHandler(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<SetLocation.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // This method logs the error and then calls onError, not tryOnError. On a
                    // disposed emitter, onError forwards the error to RxJavaPlugins.onError, while
                    // the tryOnError used by the other Observable methods in this class returns
                    // false and drops it.
                    err.error?.let {
                        Logger.log(it)
                        emitter.onError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        SetLocationParamsType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // SetLocationCallback holds the emitter, so it delivers any reply
                                // on this path.
                                core.network.apiClient.newCall(request).enqueue(
                                    SetLocationCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<SetLocation.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        // Logged and then passed with onError, as in the socket branch's catch.
                        Logger.log(it)
                        emitter.onError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Sends SetTrusted with the given referenceId as a cold Observable. The emitter goes to
     * SetTrustedResponseHandler on the socket path and to SetTrustedCallback on the HTTP path, and
     * encode failures use tryOnError.
     */
    fun requestSetTrusted(
        referenceId: String
    ): Observable<SetTrusted.Response> = Observable.create<SetTrusted.Response> { emitter ->
        val params = SetTrusted.Params(
            referenceId
        )

        val req =
            SetTrusted(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // SetTrustedParamsType's Type for the socket envelope; the HTTP branch uses
                    // SetTrustedRequestType.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            SetTrustedParamsType().type
                        ).toJson(data)
                    val timer = Timer()
                    timer.schedule(
                        SetTrustedTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            SetTrustedResponseHandler(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<SetTrusted.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        SetTrustedRequestType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // SetTrustedCallback holds the emitter for the OkHttp response.
                                core.network.apiClient.newCall(request).enqueue(
                                    SetTrustedCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<SetTrusted.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    /**
     * identifier and type are nullable and go into AuthSendCode.Params unchecked, so null values
     * reach the JSON encoding as they are. The response is a cold Observable like the other
     * request methods here.
     */
    fun requestSendCode(
        identifier: String?,
        type: String?
    ): Observable<AuthSendCode.Response> = Observable.create<AuthSendCode.Response> { emitter ->
        val params = AuthSendCode.Params(
            identifier,
            type
        )

        val req =
            AuthSendCode(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // SendCodeRequestTypeAlt's Type on the socket path; the HTTP branch uses
                    // SendCodeRequestType.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            SendCodeRequestTypeAlt().type
                        ).toJson(data)
                    val timer = Timer()
                    // The timeout task here is AuthSendCodeTimeoutTask, while the response handler
                    // below is SendCodeResponseHandler; both get the same emitter.
                    timer.schedule(
                        AuthSendCodeTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            SendCodeResponseHandler(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<AuthSendCode.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        SendCodeRequestType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // AuthSendCodeCallback handles the HTTP response with the emitter.
                                core.network.apiClient.newCall(request).enqueue(
                                    AuthSendCodeCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<AuthSendCode.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Sends codeId and code as AuthValidCode.Params. Socket replies are decoded by
     * ValidCodeDecodeLambda and HTTP replies by ValidCodeResponseCallback, both holding the
     * emitter.
     */
    fun requestValidCode(
        codeId: String,
        code: String
    ): Observable<AuthValidCode.Response> = Observable.create<AuthValidCode.Response> { emitter ->
        val params = AuthValidCode.Params(
            codeId,
            code
        )

        val req =
            AuthValidCode(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L

        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // ValidCodeParamsTypeToken's Type for the socket envelope; the HTTP branch
                    // uses ValidCodeRequestType.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            ValidCodeParamsTypeToken().type
                        ).toJson(data)
                    val timer = Timer()
                    timer.schedule(
                        AuthValidCodeTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    // The socket response handler for this method is ValidCodeDecodeLambda, stored
                    // in the request entry with the timer.
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            ValidCodeDecodeLambda(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        Logger.log(core.network.TAG, "sendRequest: $temp", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<AuthValidCode.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        ValidCodeRequestType().type
                    ).toJson(data)
                            Logger.log(core.network.TAG, "request: $temp", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // ValidCodeResponseCallback is the HTTP counterpart of
                                // ValidCodeDecodeLambda.
                                core.network.apiClient.newCall(request).enqueue(
                                    ValidCodeResponseCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<AuthValidCode.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Sends the password in AuthPasswordLogin.Params. Socket replies go to
     * AuthPasswordDecodeLambda and HTTP replies to AuthPasswordCallback, each holding the emitter.
     */
    fun requestAuthPassword(
        password: String
    ): Observable<AuthPasswordLogin.Response> = Observable.create<AuthPasswordLogin.Response> { emitter ->
        val params = AuthPasswordLogin.Params(
            password
        )

        val req =
            AuthPasswordLogin(params)
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                try {
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject
                        )
                    // AuthPasswordRequestTypeTokenAlt's Type on the socket path; the HTTP branch
                    // uses AuthPasswordRequestTypeToken.
                    val temp =
                        core.network.core.json.adapter<RequestModel<NetworkObject>>(

                            AuthPasswordRequestTypeTokenAlt().type
                        ).toJson(data)
                    val timer = Timer()
                    timer.schedule(
                        AuthPasswordTimeoutTask(
                            req,
                            timer,
                            core.network,
                            emitter
                        ), 1000 * timeOut
                    )
                    core.network.requests[req.id] =
                        NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*temp.toByteArray()),
                            false, timer,
                            AuthPasswordDecodeLambda(
                                req,
                                core.network,
                                emitter
                            )
                        )
                    if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED
                    ) {
                        core.network.socket.sendRequest(core.network.requests[req.id]!!.byteString)
                        core.network.requests[req.id]!!.sent = true
                        // the payload carries the password, so only the method is logged
                        Logger.log(core.network.TAG, "sendRequest: ${req.method}", false, Logger.LogType.Debug)
                    }

                } catch (ex: Exception) {

                    Logger.log(core.network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<AuthPasswordLogin.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

            NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_DEFAULT ->
                try {
                    req.id = UUID.randomUUID().toString()
                    val data =
                        RequestModel(
                            req.id,
                            req.version,
                            req.method,
                            req.params as NetworkObject

                        )
                    val temp = core.network.core.json.adapter<RequestModel<NetworkObject>>(

                        AuthPasswordRequestTypeToken().type
                    ).toJson(data)
                            // Same method-only log line as the socket branch, so the HTTP body is
                            // never written out.
                            Logger.log(core.network.TAG, "request: ${req.method}", false)
                                val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                    core.network.defaultConfig.getHeaders(false, true)
                                } else {
                                    core.network.accountConfig.getHeaders(
                                        requestType == NetworkController.RequestType.HTTP_AUTH,
                                        true,
                                        core.network.defaultConfig.apiKey
                                    )
                                }
                                val request = Request.Builder()
                                    .headers(headers)
                                    .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), temp))
                                    .url(
                                        if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                                             core.network.defaultConfig.httpUrl
                                        } else {
                                                core.network.accountConfig.httpUrl
                                        }
                                    )
                                    .build()
                                // AuthPasswordCallback receives the emitter for the OkHttp
                                // response.
                                core.network.apiClient.newCall(request).enqueue(
                                    AuthPasswordCallback(
                                        core.network,
                                        req,
                                        emitter
                                    )
                                )
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode", ex, true)
                    val err = ResponseModel<AuthPasswordLogin.Response>(req.method, req.id, req.version,
                        error = EndpointError.requestEncodeError)
                    err.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    err.error?.let {
                        emitter.tryOnError(it)
                    }
                }
        }
    }
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

}

/**
 * Reads back the entry SessionController's init writes. If the entry is missing or is not a
 * Storage.Value, the result is null and the exception below is thrown. A Storage.Value holding
 * some other type fails the cast with ClassCastException instead.
 */
val NCPCore.session: SessionController
    get() {
        // Reads the map inside core's Storage directly by key, rather than through the index
        // operator init used to write.
        val value = storage.storage["SessionController"]
        val controller = if (value is Storage.Value<*>) value.value as SessionController else null
        // Throws a plain Exception when no controller was constructed for this core, so
        // SessionController(core) must run before session is accessed.
        return controller ?: throw Exception("SessionController not inited")
    }

// The call forms the callers use for the property above.
@JvmName("sessionOf") fun getSession(application: NCPCore): SessionController = application.session
@JvmName("sessionOfCore") fun NCPCore.getSession(): SessionController = session
