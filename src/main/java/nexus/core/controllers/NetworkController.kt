/*
 * Runs the core's network traffic: one WebSocket session and OkHttp calls to HTTP endpoints. The
 * socket reports its state through socketStatusChange, which drives currentState. When the server
 * sends "system.websocketReady", missed updates are fetched page by page with GetDifference from
 * ackCounter. Once the last page arrives the state becomes SYNCED and requests queued while
 * offline are sent. Outgoing socket requests wait in `requests` by id until a reply with that id
 * or their timer completes them. Other incoming messages go to the wakeup, ready and updates
 * handlers, or to `subscriptions` by method name.
 */
package nexus.core.controllers

import android.util.Base64
import com.neovisionaries.ws.client.WebSocketCloseCode
import com.neovisionaries.ws.client.WebSocketState
import com.squareup.moshi.Types
import java.io.IOException
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.timerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointMethod
import nexus.core.methods.EndpointNotification
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.GetDifference
import nexus.core.methods.system.SystemPing
import nexus.core.methods.system.SystemUpdatesNotify
import nexus.core.methods.system.WakeupNotify
import nexus.core.methods.system.WsReadyNotify
import nexus.core.network.NetworkConfiguration
import nexus.core.network.WebSocketClient
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString

/**
 * ackCounter holds the highest update seq accepted so far. It only grows through updateAck, drops
 * to 0 in startReSync, and can be replaced through changeNetworkConfig.
 */
class NetworkController(
    core: NCPCore,
    var defaultConfig: NetworkConfiguration,
    var accountConfig: NetworkConfiguration,
    private var ackCounter: Int
) :
    AnyController(core), WebSocketClient.WebSocketListener {

    /**
     * Serves both as the log tag and as the key this controller is stored under in core storage.
     */
    val TAG = "NetworkController"
    val tag: String get() = TAG
    var delegate: NetworkDelegate? = null
    /**
     * Gates live "system.updates" handling. getDifference sets it to true only from a page that
     * reports no more data, and a CLOSED socket clears it, so live updates are ignored between a
     * reconnect and the end of the difference fetch.
     */
    private var continueGetUpdates = false

    /**
     * When true, each "system.websocketReady" also calls
     * core.access.notifyAccessViewUpdated(null).
     */
    internal var appUpdated = false

    // The call forms the callers use for isConnected and delegate.
    @JvmName("isConnectedNow") fun isConnected() = isConnected
    @JvmName("delegateSet") fun setDelegate(delegate: NetworkDelegate?) { this.delegate = delegate }

    /**
     * WAITING until the socket starts connecting, CONNECTING while it does, CONNECTED once it is
     * open, and SYNCED only after getDifference has received its last page. isConnected and the
     * send checks treat CONNECTED and SYNCED alike.
     */
    enum class ConnectionState {
        WAITING,
        CONNECTING,
        CONNECTED,
        SYNCED
    }

    val isConnected: Boolean
        get() = currentState == ConnectionState.CONNECTED || currentState == ConnectionState.SYNCED

    /**
     * One client, made on first use, serves externalRequest and the HTTP branches of both request
     * forms.
     */
    val apiClient: OkHttpClient by lazy {
        return@lazy OkHttpClient()
    }

    /**
     * Built on first access from accountConfig as it is at that moment, with this controller as
     * listener so socket events arrive in socketStatusChange and socketReceivedData. Later config
     * changes reach it only through changeNetworkConfig setting socket.config.
     */
    val socket: WebSocketClient by lazy {
        val sock = WebSocketClient(accountConfig)
        sock.listener = this
        return@lazy sock
    }

    /**
     * Every assignment is passed on to core.changeSocketState, even when the value is unchanged.
     */
    var currentState: ConnectionState = ConnectionState.WAITING
        set(value) {
            field = value
            core.changeSocketState(value)
        }

    // Pending socket requests by id; unsent ones are flushed by sendQueuedRequests()
    var requests: ConcurrentHashMap<String, WebSocketRequest> = ConcurrentHashMap()
    /**
     * One handler per method name. A handler gets the raw JSON text of a notification, either
     * straight from the socket or decoded from an update's `other` payload. Registering the same
     * method again replaces the earlier handler.
     */
    var subscriptions: ConcurrentHashMap<String, (String) -> Unit> =
        ConcurrentHashMap()
    /**
     * Each handler receives update params from both paths: the pages of getDifference and single
     * live "system.updates" messages.
     */
    var updatesSubscribers: ConcurrentHashMap<String, (Array<SystemUpdatesNotify.Params>) -> Unit> =
        ConcurrentHashMap()

    /**
     * Puts this instance in core storage under TAG as soon as it is built.
     */
    init {
        core.storage.set(TAG, this)
    }

    override fun switchAccount(account: Account) {
    }

    override fun socketChange(state: ConnectionState) {
    }

    override fun reSync() {

    }

    /**
     * With no connection it leaves the check to the socket. With one it sends a SystemPing over
     * the socket with a 10 second timeout. A reply with a null result, such as the connectionError
     * a timeout produces, hands the check to the socket. Errors thrown here are only logged.
     */
    fun checkActiveConnection() {
        try {
            if (!isConnected)
                socket.checkActiveConnection()
            else {
                val ping = SystemPing(SystemPing.Params())
                request(ping, RequestType.SOCKET, 10) {
                    if (it.result == null) {
                        socket.checkActiveConnection()
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
            Logger.log("checkActiveConnection", ex)
        }
    }

    fun connect() {
        socket.connect()
    }

    fun close(intentionalClose: Boolean) {
        // NORMAL is 1000, the normal-closure code of the WebSocket protocol.
        socket.close(WebSocketCloseCode.NORMAL, "close socket", intentionalClose)
    }


    /**
     * defaultConfig is always replaced. accountConfig and ackCounter are replaced only when given,
     * and the new accountConfig is also pushed into the socket. The socket is then closed, so
     * whatever connection follows uses the new settings.
     */
    fun changeNetworkConfig(
        defaultConfig: NetworkConfiguration,
        accountConfig: NetworkConfiguration?,
        intentionalClose: Boolean,
        ackCounter: Int? = null
    ) {
        this.defaultConfig = defaultConfig
        if (accountConfig != null) {
            this.accountConfig = accountConfig
            socket.config = accountConfig
        }
        if (ackCounter != null) {
            this.ackCounter = ackCounter
        }

        close(intentionalClose)
    }

    /**
     * Moves the ack forward only. Example: with ack 10, a value of 8 changes nothing, while 12
     * sets it to 12 and calls core.changeAck(12).
     */
    private fun updateAck(value: Int) {
        if (ackCounter < value) {
            ackCounter = value
            core.changeAck(ackCounter)
        }
    }

    /**
     * CONNECTING, OPEN and CLOSED are mapped to states. Any other library state leaves
     * currentState as it was. Closing also clears continueGetUpdates, so live updates wait for the
     * next difference fetch.
     */
    override fun socketStatusChange(state: WebSocketState) {
        Logger.log(TAG, "socketStatusChange: ${state.name}")
        when (state) {
            WebSocketState.CONNECTING -> {
                currentState = ConnectionState.CONNECTING
            }
            WebSocketState.OPEN -> {
                currentState = ConnectionState.CONNECTED
            }
            WebSocketState.CLOSED -> {
                continueGetUpdates = false
                currentState = ConnectionState.WAITING
            }
            else -> {
            }
        }

    }

    /**
     * Each call launches its own IO coroutine and waits up to 50 seconds on the socket for one
     * page, starting from the current ackCounter. Before the next page is asked for, the ack is
     * moved to the highest seq in the page. Example: ack 100, a page with seqs 101 to 150 and
     * more=true gives ack 150, and the next call asks from 150.
     */
    private fun getDifference() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val getDiff = GetDifference(GetDifference.Params(ackCounter))
                val response = request(getDiff, RequestType.SOCKET, 50)

                val result = response.result
                if (result != null) {
                    continueGetUpdates = !result.more
                    // An empty page gives null here, so the ack is left as it is.
                    result.updates.maxOfOrNull { it.seq }?.let { updateAck(it) }
                    updatesSubscribers.values.forEach {
                        it.invoke(result.updates)
                    }
                    // Subscribers see a page before its `other` payloads are dispatched by method
                    // name.
                    processOthers(result.updates)

                    if (result.more == true && result.resync != true) {
                        getDifference()
                    } else {
                        // SYNCED is reached only here, after the last page or a resync, and only if the socket
                        // is still CONNECTED. Queued requests are flushed at that point.
                        if (currentState == ConnectionState.CONNECTED) {
                            currentState = ConnectionState.SYNCED
                            sendQueuedRequests()
                        }
                    }

                    // Checked after the paging decision; a resync takes the place of a further
                    // page request. startReSync resets the ack to 0.
                    if (result.resync == true) {
                        startReSync("Started from GetDifference")
                    }
                }

                // An error reply, including the connectionError of a timeout, is logged and closes
                // the socket as a non-intentional close.
                response.error?.let {
                    Logger.log(TAG, "getDifference ${it.reason}", true)
                    close(false)
                }

            } catch (ex: java.lang.Exception) {
                Logger.log("getDifference", ex)
            }
        }
    }

    /**
     * Every message is first read as a bare EndpointMethod to get its id and method. A message
     * whose id matches a pending request completes that request and goes no further. Any other
     * message, including one whose request has already timed out, is dispatched by method name.
     */
    @Throws(IOException::class)
    override fun socketReceivedData(data: String?) {
        data ?: return
        // Moshi's nullSafe turns a JSON null into null here. Malformed text still throws, and that
        // exception leaves this method.
        val method = core.json.adapter(EndpointMethod::class.java).nullSafe().fromJson(data)
        Logger.log(TAG, "receivedData: method:${method?.method}, $data", false)
        method ?: return
        if (method.id != null) {
            // Whichever removes the entry first wins: this reply or the request's timer. The other
            // finds nothing, so a completion runs once.
            requests.remove(method.id)?.let {
                // Cancelling stops the timer thread before it can fire.
                it.timeOut?.cancel()
                it.completion?.let { completion -> completion(data) }
                requests.remove(method.id)
                return
            }
        }
        when (method.method) {
            "wakeup" -> {
                // A "wakeup" message goes to wakeUp with its metadata and is not passed to
                // subscriptions.
                core.json.adapter(WakeupNotify::class.java).fromJson(data)?.let {
                    wakeUp(it.metadata)
                }
                return
            }
            "system.websocketReady" -> {
                core.json.adapter(WsReadyNotify::class.java).fromJson(data)?.let {
                    it.params?.apply {
                        debug.let {
                            // Comparing with true makes a missing flag count as false.
                            Logger.getInstance().tracingEnabled = (it == true)
                            NCPCore.instance.debug = (it == true)
                        }
                        NCPCore.instance.currentAccount?.apply {
                            if (accountID != this.accountId) {
                                core.updateAccountId(accountID)
                            }
                            // A null newToken never replaces the stored token.
                            if (newToken != null && newToken != this.config.authToken) {
                                core.updateToken(newToken)
                            }
                            if (sessionID != this.config.sessionId) {
                                core.updateSession(sessionID)
                            }
                        }
                        if (appUpdated) {
                            core.access.notifyAccessViewUpdated(null)
                        }
                    }
                }
                getDifference()
                return
            }
            "system.updates" -> {
                // Ignored entirely until getDifference has allowed live updates. The message still
                // returns here and is not passed to subscriptions.
                if (continueGetUpdates) {
                    core.json.adapter(SystemUpdatesNotify::class.java).fromJson(data)?.let {
                        // The ack moves only when the update is the next one in order. Example:
                        // with ack 41, seq 42 sets it to 42, but seq 44 leaves it at 41. In both
                        // cases the update is still passed to subscribers, and a later
                        // GetDifference starts from the ack that was kept.
                        if (it.params.seq - ackCounter == 1)
                            updateAck(it.params.seq)
                        updatesSubscribers.values.forEach { func ->
                            func.invoke(arrayOf(it.params))
                        }
                        processOthers(arrayOf(it.params))
                    }
                }
                return
            }
        }

        // Notifications with no handler for their method are dropped without a log.
        subscriptions[method.method]?.let { it(data) }
    }

    /**
     * The ack is reset both in core and locally, then storage is resynced and the updates are asked
     * for again from 0.
     */
    private fun startReSync(comment: String) {
        // The ack must be 0 before getDifference runs, because its coroutine reads ackCounter when
        // it builds the request.
        core.changeAck(0)
        ackCounter = 0
        core.storage.reSync()
        getDifference()
        Logger.log(TAG, "ReSync: $comment", false)
    }

    override fun isNetworkConnected(): Boolean {
        // With no delegate set, the network is assumed to be up.
        return delegate?.isInternetConnected() ?: true
    }

    /**
     * A wakeup for the current account and session only triggers a connection check. Otherwise a
     * stored account matching both the id and the session only gets a log line, and when none
     * matches, core.session.requestWrongDevice is called with the wakeup's ids.
     */
    private fun wakeUp(params: WakeupNotify.Metadata) {
        if (core.currentAccount?.accountId != params.accountID || core.currentAccount?.config?.sessionId != params.sessionID) {
            NCPCore.accounts().find {
                it.accountId == params.accountID && it.config.sessionId == params.sessionID
            }?.let {
                Logger.log("NCPCore", "processWakeUp: ${it.accountId}", false)
            } ?: core.session.requestWrongDevice(
                params.accountID,
                params.sessionID,
                3
            )

            return
        }

        checkActiveConnection()
    }

    /**
     * An update's `other` entries are Base64 strings. Each is decoded to UTF-8 JSON, its method
     * name is read, and the text goes to the subscription for that method. A null `other` counts
     * as empty. One try wraps the whole loop, so a bad entry stops the entries after it, and the
     * error is only logged.
     */
    private fun processOthers(systemUpdates: Array<SystemUpdatesNotify.Params>) {
        try {
            systemUpdates.forEach {
                val arr = it.other ?: arrayOf()
                arr.forEach {
                    val data =
                        Base64.decode(it, Base64.DEFAULT).toString(Charsets.UTF_8)
                    Logger.log("NCPCore", "processOthers: $data", false)
                    core.json.adapter(EndpointMethod::class.java).fromJson(data)?.let {
                        subscriptions[it.method]?.let { subscriber ->
                            subscriber(data)
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            Logger.log(TAG, ex, true)
        }
    }

    /**
     * Runs only while connected. The unsent requests are picked from a snapshot on an IO coroutine
     * and each goes through sendOnce. Their timers keep running while they wait in the queue.
     */
    private fun sendQueuedRequests() {
        if (currentState == ConnectionState.CONNECTED || currentState == ConnectionState.SYNCED) {
            CoroutineScope(Dispatchers.IO).launch {
                requests.values.filter { !it.sent }.forEach {
                    sendOnce(it)
                    requests[it.id] = it
                }
            }
        }
    }

    /** Sends the request unless it is already on the wire; the queue flush and a direct send may race. */
    @PublishedApi internal fun sendOnce(req: WebSocketRequest) {
        synchronized(req) {
            if (!req.sent) {
                socket.sendRequest(req.byteString)
                // Set only after sendRequest returns, so if sendRequest throws, the request stays
                // marked unsent.
                req.sent = true
            }
        }
    }

    /**
     * POSTs the params as JSON, or an empty body when params is null, to any URL with no
     * configuration headers. The completion gets the decoded Response, or null after a network
     * failure, a non-success status, a body that can't be read, or a decode error. It runs on
     * OkHttp's callback thread, or on the caller's thread if building the call throws.
     */
    inline fun <reified Params : NetworkObject, reified Response : NetworkObject> externalRequest(
        url: String,
        params: Params? = null,
        noinline completion: ((Response?) -> Unit)
    ) {
        try {
            val decode = params?.let {
                core.json.adapter(Params::class.java).toJson(it)
            } ?: ""
            apiClient.newCall(
                Request.Builder()
                    .post(decode.toRequestBody("UTF-8".toMediaTypeOrNull()))
                    .url(url).build()
            ).enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        completion(null)
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        // A failed body read goes through onFailure, so the completion is still
                        // called once with null.
                        val bodyData = try { response.body?.string().orEmpty() } catch (e: IOException) { onFailure(call, e); return }
                        completion(
                            if (response.isSuccessful) {
                                try {
                                    core.json.adapter(Response::class.java)?.fromJson(bodyData)
                                } catch (ex: Exception) {
                                    Logger.log("${TAG}:decode", ex)
                                    null
                                }
                            } else {
                                null
                            }
                        )
                    }
                })
        } catch (ex: Exception) {
            Logger.log("${TAG}:requestError", ex)
            completion(null)
        }
    }

    /**
     * Suspends until one ResponseModel is produced, and never resumes with an exception. The HTTP
     * branches give the request a fresh UUID id first, while the socket branch keeps the id the
     * request already has. Failures become error models: unknownError for a failed call,
     * connectionError for a non-success status or a socket timeout, code 1000 for a reply that
     * can't be decoded, and requestEncodeError when the request can't be built.
     */
    suspend inline fun <reified Params : NetworkObject, reified Response : NetworkObject> request(
        request: EndpointRequestType<Params, Response>,
        type: RequestType = RequestType.SOCKET,
        timeOut: Long = 30
    ): ResponseModel<Response> {
        return suspendCancellableCoroutine { cont ->
            when (type) {
                RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                    try {
                        request.id = UUID.randomUUID().toString()
                        val decode = core.json.adapter<RequestModel<Params>>(
                            Types.newParameterizedType(
                                RequestModel::class.java,
                                Params::class.java
                            )

                        ).toJson(
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        )
                        Logger.log(TAG, "request: $decode", false)
                        // HTTP_DEFAULT takes its headers and URL from defaultConfig. HTTP and
                        // HTTP_AUTH take them from accountConfig plus defaultConfig.apiKey, and
                        // differ only in the first getHeaders argument, which is true for
                        // HTTP_AUTH.
                        val (headers, url) = if (RequestType.HTTP_DEFAULT == type)
                            defaultConfig.getHeaders(false, true) to defaultConfig.httpUrl
                        else
                            accountConfig.getHeaders(
                                type == RequestType.HTTP_AUTH,
                                true,
                                defaultConfig.apiKey
                            ) to accountConfig.httpUrl

                        apiClient.newCall(
                            Request.Builder()
                                .headers(headers)
                                .post(decode.toRequestBody("UTF-8".toMediaTypeOrNull()))
                                .url(url).build()
                        ).enqueue(
                            object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    cont.resume(
                                        ResponseModel(
                                            request.method, request.id, request.version,
                                            error = EndpointError.unknownError
                                        )
                                    )
                                }

                                override fun onResponse(call: Call, response: okhttp3.Response) {
                                    val bodyData = try { response.body?.string().orEmpty() } catch (e: IOException) { onFailure(call, e); return }
                                    if (response.isSuccessful) {
                                        Logger.log(TAG, "response: $bodyData")
                                        val res = try {
                                            core.json.adapter<ResponseModel<Response>>(
                                                Types.newParameterizedType(
                                                    ResponseModel::class.java,
                                                    Response::class.java
                                                )
                                            )
                                                .nullSafe()

                                                .fromJson(bodyData)
                                        } catch (ex: java.lang.Exception) {
                                            Logger.log(TAG, ex, true)
                                            null
                                        }

                                        if (res != null) cont.resume(res) else cont.resume(
                                            ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                error = EndpointError(1000, "Can't decode JSON")
                                            )
                                        )

                                    } else
                                        cont.resume(
                                            ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                error = EndpointError.connectionError
                                            )
                                        )

                                }
                            })
                    } catch (ex: java.lang.Exception) {
                        Logger.log("${TAG}:encode", ex, true)
                        cont.resume(
                            ResponseModel(
                                request.method, request.id, request.version,
                                error = EndpointError.requestEncodeError
                            )
                        )
                    }
                }
                RequestType.SOCKET -> {
                    try {
                        val decode = core.json.adapter<RequestModel<Params>>(
                            Types.newParameterizedType(
                                RequestModel::class.java,
                                Params::class.java
                            )
                        ).toJson(
                            RequestModel(
                                request.id,
                                request.version,
                                request.method,
                                request.params
                            )
                        )

                        // One java.util.Timer, and so one background thread, per request. It fires
                        // after timeOut seconds, for example 30 becomes 30000 ms, and the task
                        // cancels its own timer.
                        val timer = Timer()
                        timer.schedule(timerTask {
                            timer.cancel()
                            // Resumes only if the timer removes the entry before a reply does.
                            if (requests.remove(request.id) != null) {
                                cont.resume(
                                    ResponseModel(
                                        request.method,
                                        request.id,
                                        request.version,
                                        error = EndpointError.connectionError
                                    )
                                )
                                requests.remove(request.id)
                            }
                        }, 1000 * timeOut)
                        // The completion gets the raw reply text from socketReceivedData and
                        // decodes it as ResponseModel<Response>.
                        val req = WebSocketRequest(
                            request.id,
                            ByteString.of(*decode.toByteArray(Charsets.UTF_8)),
                            false,
                            timer
                        ) {
                            try {
                                val response =
                                    core.json.adapter<ResponseModel<Response>>(
                                        Types.newParameterizedType(
                                            ResponseModel::class.java,
                                            Response::class.java
                                        )
                                    )
                                        .nullSafe()
                                        .fromJson(it)
                                if (response != null) cont.resume(response) else cont.resume(
                                    ResponseModel(
                                        request.method,
                                        request.id,
                                        request.version,
                                        error = EndpointError(1000, "Can't decode JSON")
                                    )
                                )
                            } catch (ex: java.lang.Exception) {
                                Logger.log(TAG, ex.message ?: ex.toString(), request.method, true)
                                cont.resume(
                                    ResponseModel(
                                        request.method,
                                        request.id,
                                        request.version,
                                        error = EndpointError((-1000), "ERROR_CODE = -1000")
                                    )
                                )
                            }
                            requests.remove(request.id)
                        }
                        // The entry is stored before sending, so a fast reply can find it. If the
                        // socket isn't connected, the request stays queued until getDifference
                        // reaches SYNCED and flushes the queue, or until its timer fires.
                        requests[request.id] = req
                        // CONNECTED is enough for a direct send, so a request can go out before
                        // the difference fetch has finished.
                        if (currentState == ConnectionState.SYNCED || currentState == ConnectionState.CONNECTED) {
                            sendOnce(req)
                            requests[request.id] = req
                            Logger.log(TAG, "sendRequest: $decode", false, Logger.LogType.Debug)
                        } else {
                            requests[request.id] = req
                        }
                    } catch (ex: java.lang.Exception) {
                        Logger.log(TAG, ex.message ?: ex.toString(), request.method, true)
                        cont.resume(
                            ResponseModel(
                                request.method, request.id, request.version,
                                null, EndpointError.requestEncodeError
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Takes a callback instead of suspending. The HTTP branches match the suspend form's, and
     * socket requests go through socketRequest. The completion runs on OkHttp's callback thread,
     * the socket listener's thread, the timer's thread, or the caller's thread when building the
     * request throws.
     */
    inline fun <reified Params : NetworkObject, reified Response : NetworkObject> request(
        request: EndpointRequestType<Params, Response>,
        type: RequestType = RequestType.SOCKET,
        timeOut: Long = 30,
        noinline completion: ((ResponseModel<Response>) -> Unit)
    ) {
        when (type) {
            RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                try {
                    request.id = UUID.randomUUID().toString()
                    val decode = core.json.adapter<RequestModel<Params>>(
                        Types.newParameterizedType(
                            RequestModel::class.java,
                            Params::class.java
                        )
                    ).toJson(
                        RequestModel(
                            request.id,
                            request.version,
                            request.method,
                            request.params
                        )
                    )
                    Logger.log(TAG, "request: $decode", false)

                    val (headers, url) = if (RequestType.HTTP_DEFAULT == type)
                        defaultConfig.getHeaders(false, true) to defaultConfig.httpUrl
                    else
                        accountConfig.getHeaders(
                            type == RequestType.HTTP_AUTH,
                            true,
                            defaultConfig.apiKey
                        ) to accountConfig.httpUrl

                    apiClient.newCall(
                        Request.Builder()
                            .headers(headers)
                            .post(decode.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(url).build()
                    ).enqueue(
                        object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                completion(
                                    ResponseModel(
                                        request.method, request.id, request.version,
                                        error = EndpointError.unknownError
                                    )
                                )
                            }

                            override fun onResponse(call: Call, response: okhttp3.Response) {
                                val bodyData = try { response.body?.string().orEmpty() } catch (e: IOException) { onFailure(call, e); return }
                                completion(
                                    if (response.isSuccessful) {
                                        Logger.log(TAG, "response: $bodyData")
                                        val res = try {
                                            core.json.adapter<ResponseModel<Response>>(
                                                Types.newParameterizedType(
                                                    ResponseModel::class.java,
                                                    Response::class.java
                                                )
                                            ).nullSafe().fromJson(bodyData)
                                        } catch (ex: java.lang.Exception) {
                                            Logger.log(TAG, ex, true)
                                            null
                                        }
                                        res ?: ResponseModel(
                                            request.method,
                                            request.id,
                                            request.version,
                                            error = EndpointError(1000, "Can't decode JSON")
                                        )
                                    } else
                                        ResponseModel(
                                            request.method,
                                            request.id,
                                            request.version,
                                            error = EndpointError.connectionError
                                        )
                                )
                            }
                        })
                } catch (ex: java.lang.Exception) {
                    Logger.log("${TAG}:encode", ex, true)
                    completion(
                        ResponseModel(
                            request.method, request.id, request.version,
                            error = EndpointError.requestEncodeError
                        )
                    )
                }
            }
            RequestType.SOCKET -> {
                socketRequest(request, timeOut, completion)
            }
        }
    }

    /**
     * The request form that builds the request from its params with make, then sends it as request
     * does.
     */
    inline fun <reified Params : NetworkObject, reified Response : NetworkObject> call(
        type: RequestType,
        make: (Params) -> EndpointRequestType<Params, Response>,
        params: Params,
        noinline completion: ((ResponseModel<Response>) -> Unit)
    ) = request(make(params), type, completion = completion)

    /**
     * Uses the request's own id as the key in `requests`, so a second pending request with the
     * same id replaces the first. The completion is called once, by the reply, the timer, or the
     * encode error path.
     */
    inline fun <reified Params : NetworkObject, reified Response : NetworkObject> socketRequest(
        request: EndpointRequestType<Params, Response>,
        timeOut: Long = 30,
        noinline completion: ((ResponseModel<Response>) -> Unit)
    ) {
        try {
            val decode = core.json.adapter<RequestModel<Params>>(
                Types.newParameterizedType(
                    RequestModel::class.java,
                    Params::class.java
                )
            ).toJson(
                RequestModel(
                    request.id,
                    request.version,
                    request.method,
                    request.params
                )
            )

            val timer = Timer()
            timer.schedule(timerTask {
                timer.cancel()
                if (requests.remove(request.id) != null) {
                    // A timeout gives a connectionError model with no result.
                    completion(
                        ResponseModel(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError.connectionError
                        )
                    )
                    requests.remove(request.id)
                }
            }, 1000 * timeOut)
            val req = WebSocketRequest(
                request.id,
                ByteString.of(*decode.toByteArray(Charsets.UTF_8)),
                false,
                timer
            ) {
                try {
                    val response =
                        core.json.adapter<ResponseModel<Response>>(
                            Types.newParameterizedType(
                                ResponseModel::class.java,
                                Response::class.java
                            )
                        )
                            .nullSafe()
                            .fromJson(it)
                    // A reply that decodes to null becomes the code 1000 error model.
                    completion(
                        response ?: ResponseModel(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError(1000, "Can't decode JSON")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                    // The catch covers decode errors and exceptions thrown by the completion
                    // itself. In both cases the completion is called with the -1000 model.
                    Logger.log(TAG, ex.message ?: ex.toString(), request.method, true)
                    completion(
                        ResponseModel(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError((-1000), "ERROR_CODE = -1000")
                        )
                    )
                }
                requests.remove(request.id)
            }
            requests[request.id] = req
            // Sent at once only while connected. Otherwise the request waits for
            // sendQueuedRequests.
            if (currentState == ConnectionState.SYNCED || currentState == ConnectionState.CONNECTED) {
                sendOnce(req)
                requests[request.id] = req
                Logger.log(TAG, "sendRequest: $decode", false, Logger.LogType.Debug)
            } else {
                requests[request.id] = req
            }
        } catch (ex: java.lang.Exception) {
            Logger.log(TAG, ex.message ?: ex.toString(), request.method, true)
            completion(
                ResponseModel(
                    request.method, request.id, request.version,
                    null, EndpointError.requestEncodeError
                )
            )
        }
    }

    /**
     * Registers under the notification's method name, replacing any handler already there. The raw
     * text is decoded as EndpointNotification<Params> and only its params reach callBack. Decode
     * failures are logged and never thrown to the socket listener.
     */
    inline fun <reified Params : NetworkObject> subscribe(
        type: EndpointNotificationType<Params>,
        noinline callBack: ((params: Params) -> Unit)
    ) {
        subscriptions[type.method] = {
            try {
                val res = core.json.adapter<EndpointNotification<Params>>(
                    Types.newParameterizedType(
                        EndpointNotification::class.java,
                        Params::class.java
                    )
                ).fromJson(it)
                if (res != null)
                    callBack(res.params)
                else
                    Logger.log(TAG, Exception("cant decode notification struct, $it"), true)
            } catch (ex: java.lang.Exception) {
                Logger.log(TAG, ex, true)
            }
        }
    }

    /**
     * The key only identifies the handler in updatesSubscribers, so it can be replaced later.
     */
    fun <T> subscribe(
        key: String,
        type: Class<T>,
        callBack: ((params: Array<T>) -> Unit)
    ) {
        // One handler per key; reusing a key replaces the earlier handler. Only the section of
        // each update that holds the requested type is passed on.
        @Suppress("UNCHECKED_CAST")
        this.updatesSubscribers[key] = SubscribeSystemUpdatesFilter(type) { callBack(it as Array<T>) }
    }

    /**
     * HTTP_DEFAULT uses defaultConfig, HTTP and HTTP_AUTH use accountConfig, and SOCKET uses the
     * WebSocket with a per-request timeout.
     */
    enum class RequestType {
        HTTP_DEFAULT,
        HTTP,
        HTTP_AUTH,
        SOCKET

    }

    /**
     * Only isNetworkConnected reads this, and it falls back to true when no delegate is set.
     */
    interface NetworkDelegate {
        /**
         * Returns InternetConnection Status
         * true - connected
         * false - no connection
         */
        fun isInternetConnected(): Boolean
    }

    /**
     * One pending socket request. sendOnce writes `sent` while holding a lock on this instance.
     * The timer is cancelled when a reply arrives, and the completion receives the raw reply text.
     */
    data class WebSocketRequest(
        val id: String,
        val byteString: ByteString,
        var sent: Boolean = false,
        var timeOut: Timer?,
        var completion: ((String) -> Unit)?
    )

}
