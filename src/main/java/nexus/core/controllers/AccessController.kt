/*
 * Fetches the current role's endpoint view permissions from the server and hands them to the core.
 * On construction the controller registers itself in core storage and subscribes to
 * access-view-updated notifications; each notification, or a reSync, starts a fetch on the IO
 * dispatcher. requestGetRoleViewPermissions suspends the caller and resumes it once, from a
 * network callback, socket handler or timer, with the list of views or with null on any error. The
 * NCPCore.access extension at the end reads the registered controller back out of storage.
 */
package nexus.core.controllers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.text.Charsets
import nexus.core.NCPCore
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.access.AccessViewUpdatedNotify
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.methods.access.GetRoleViewPermissions
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.core.util.Storage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Handles one kind of server data, role view permissions, through the hooks AnyController defines;
 * switchAccount and socketChange do nothing here.
 */
class AccessController(core: NCPCore): AnyController(core) {

    /**
     * The key "AccessController" must match the one the NCPCore.access getter reads, or that
     * getter throws.
     */
    init {
        core.storage["AccessController"] = this

        // Every AccessViewUpdatedNotify the network layer delivers is routed to
        // notifyAccessViewUpdated.
        core.network.subscribe(AccessViewUpdatedNotify()) { notify ->
            notifyAccessViewUpdated(notify)
        }
    }

    override fun switchAccount(account: Account) {

    }

    /**
     * Runs the fetch on a fresh IO scope; unlike notifyAccessViewUpdated, it passes the returned
     * list to nothing.
     */
    override fun reSync() {
        CoroutineScope(Dispatchers.IO).launch {
            requestGetRoleViewPermissions()
        }
    }

    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    /**
     * The notify params are not read; the notification only triggers a refetch, and only while
     * core.currentAccount is non-null, so a notify with no account is dropped.
     */
    fun notifyAccessViewUpdated(params: AccessViewUpdatedNotify.Params?) {
        val account = core.currentAccount
        if (account != null) {
            CoroutineScope(Dispatchers.IO).launch {
                val newViews = requestGetRoleViewPermissions()
                // A null result (any error or timeout) leaves both appUpdated and the current
                // views untouched; only a real list resets the flag and then replaces the views.
                if (newViews != null) {
                    core.network.appUpdated = false
                    core.updateViews(newViews)
                }
            }
        }
    }


    /**
     * Bridges the callback-based transports to a suspend call: each path below ends by calling
     * obs.resume, with views on success or null when the response envelope carries an
     * EndpointError.
     */
    suspend fun requestGetRoleViewPermissions(): List<EndpointViewPermission>? = suspendCancellableCoroutine { obs ->
        val params = GetRoleViewPermissions.Params()
        val req = GetRoleViewPermissions(params)
        // The transport fixed here decides which branch of the when below runs.
        val requestType = NetworkController.RequestType.SOCKET
        // Seconds; the socket timer multiplies it by 1000, so the timeout fires after 30 000 ms.
        val timeout = 30L

        when (requestType) {
            NetworkController.RequestType.HTTP_DEFAULT, NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH -> {
                try {
                    // A fresh UUID becomes the envelope id that the response model echoes back
                    // alongside method and version.
                    req.id = UUID.randomUUID().toString()
                    val params = RequestModel(req.id, req.version, req.method, req.params)
                    // The anonymous TypeToken subclass keeps the generic argument of RequestModel
                    // at runtime so the JSON adapter knows the full parameterised type.
                    val reqType = object : TypeToken<RequestModel<GetRoleViewPermissions.Params>>() {}.type
                    val reqAdapter: JsonAdapter<RequestModel<GetRoleViewPermissions.Params>> =
                        core.network.core.json.adapter(reqType)
                    val jsonBody = reqAdapter.toJson(params)
                    Logger.log(core.network.TAG, "request: $jsonBody", false)

                    val headers: Headers
                    val url: String

                    // HTTP_DEFAULT uses the default config's URL and headers; HTTP and HTTP_AUTH
                    // use the account config, with the auth flag true only for HTTP_AUTH and the
                    // default config's API key passed in.
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = core.network.defaultConfig.getHeaders(false, true)
                        url = core.network.defaultConfig.httpUrl
                    } else {
                        headers = core.network.accountConfig.getHeaders(
                            requestType == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            core.network.defaultConfig.apiKey
                        )
                        url = core.network.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), jsonBody))
                        .url(url)
                        .build()
                    val task = core.network.apiClient.newCall(request)

                    // enqueue returns at once; the coroutine stays suspended until OkHttp calls
                    // one of these methods on its own thread.
                    task.enqueue(object : Callback {
                        // A transport failure is wrapped as an envelope with null result and
                        // requestNetworkError, so only the error block below runs and the caller
                        // gets null.
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log(core.network.TAG + ":onFailure",e,true)
                            val response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestNetworkError)

                            // Same resume pattern throughout: a non-null result resumes with its
                            // views, a non-null error is logged and resumes with null.
                            val result: GetRoleViewPermissions.Response? = response.result
                            result?.let { obsResult ->
                                obs.resume(obsResult.views)
                            }

                            val error: EndpointError? = response.error
                            error?.let {
                                Logger.log("requestGetRoleViewPermissions",it)
                                obs.resume(null)
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The body can be read as a string only once, so it is kept for both
                            // logging and decoding.
                            val responseBody = response.body?.string()
                            Logger.log(core.network.TAG, "responseBody: $responseBody")
                            // A non-2xx status or missing body skips decoding and is reported as
                            // requestNetworkError in the else branch.
                            if (response.isSuccessful && responseBody != null) {
                                try {
                                    val resType = object : TypeToken<ResponseModel<GetRoleViewPermissions.Response>>() {}.type
                                    val resAdapter: JsonAdapter<ResponseModel<GetRoleViewPermissions.Response>> =
                                        core.network.core.json.adapter(resType)
                                    val deserialize: ResponseModel<GetRoleViewPermissions.Response>? =
                                        resAdapter.fromJson(responseBody)

                                    // fromJson may return null (for example a literal JSON null
                                    // body); that case falls to the run block and becomes
                                    // requestNetworkError.
                                    deserialize?.let { response ->
                                        val result: GetRoleViewPermissions.Response? = response.result
                                        result?.let { obsResult ->
                                            obs.resume(obsResult.views)
                                        }

                                        val error: EndpointError? = response.error
                                        error?.let {
                                            Logger.log("requestGetRoleViewPermissions", it)
                                            obs.resume(null)
                                        }
                                    } ?: run {
                                        val response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestNetworkError)

                                        val result: GetRoleViewPermissions.Response? = response.result
                                        result?.let { obsResult ->
                                            obs.resume(obsResult.views)
                                        }

                                        val error: EndpointError? = response.error
                                        error?.let {
                                            Logger.log("requestGetRoleViewPermissions",it)
                                            obs.resume(null)
                                        }
                                    }
                                } catch (ex: Exception) {
                                    Logger.log(core.network.TAG + ":decode",ex,true)
                                    val response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestNetworkError)

                                    val result: GetRoleViewPermissions.Response? = response.result
                                    result?.let { obsResult ->
                                        obs.resume(obsResult.views)
                                    }

                                    val error: EndpointError? = response.error
                                    error?.let {
                                        Logger.log("requestGetRoleViewPermissions",it)
                                        obs.resume(null)
                                    }
                                }
                            } else {
                                val response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestNetworkError)

                                val result: GetRoleViewPermissions.Response? = response.result
                                result?.let { obsResult ->
                                    obs.resume(obsResult.views)
                                }

                                val error: EndpointError? = response.error
                                error?.let {
                                    Logger.log("requestGetRoleViewPermissions",it)
                                    obs.resume(null)
                                }
                            }
                        }
                    })
                } catch (ex: Exception) {
                    Logger.log(core.network.TAG + ":encode",ex,true)

                    val response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestEncodeError)

                    val result: GetRoleViewPermissions.Response? = response.result
                    result?.let { obsResult ->
                        obs.resume(obsResult.views)
                    }

                    val error: EndpointError? = response.error
                    error?.let {
                        Logger.log("requestGetRoleViewPermissions",it)
                        obs.resume(null)
                    }
                }
            }
            // The socket path registers a WebSocketRequest in core.network.requests under req.id,
            // sends it if the connection is up, and races the reply handler against a one-shot
            // timer.
            NetworkController.RequestType.SOCKET -> {
                // The same Timer is handed to the WebSocketRequest and cancelled by the timeout
                // task and the encode-failure path.
                val timer = Timer()
                try {
                    val params = RequestModel(req.id,req.version,req.method,req.params)
                    val reqType = object : TypeToken<RequestModel<GetRoleViewPermissions.Params>>() {}.type
                    val reqAdapter: JsonAdapter<RequestModel<GetRoleViewPermissions.Params>> = core.network.core.json.adapter(reqType)
                    val jsonBody = reqAdapter.toJson(params)
                    // When 30 s pass, this builds a requestTimeOutError envelope, resumes with
                    // null, cancels the timer and removes the pending entry from the requests map.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            val response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestTimeOutError)

                            val result: GetRoleViewPermissions.Response? = response.result
                            result?.let { obsResult ->
                                obs.resume(obsResult.views)
                            }

                            val error: EndpointError? = response.error
                            error?.let {
                                Logger.log("requestGetRoleViewPermissions",it)
                                obs.resume(null)
                            }

                            timer.cancel()
                            core.network.requests.remove(req.id)
                            Log.e(core.network.TAG, "TimeOut: ${req.method}")
                        }
                    }, 1000 * timeout)


                    // The payload is the UTF-8 bytes of the JSON body; the lambda receives the raw
                    // reply text, or null.
                    val socketRequest = NetworkController.WebSocketRequest(req.id, ByteString.of(*jsonBody.toByteArray(Charsets.UTF_8)), false, timer) { data: String? ->
                        try {
                            // Starts as a decode-error envelope, so a null reply or a fromJson
                            // that yields null both resume the caller with null.
                            var response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestDecodeError)

                            if (data != null) {
                                val resType = object : TypeToken<ResponseModel<GetRoleViewPermissions.Response>>() {}.type
                                val resAdapter: JsonAdapter<ResponseModel<GetRoleViewPermissions.Response>> = core.network.core.json.adapter(resType)
                                val deserialize = resAdapter.fromJson(data)
                                // A parsed envelope replaces the default, and its own result or
                                // error then decides how the caller is resumed.
                                response = deserialize ?: response
                            }

                            val result: GetRoleViewPermissions.Response? = response.result
                            result?.let { obsResult ->
                                obs.resume(obsResult.views)
                            }

                            val error: EndpointError? = response.error
                            error?.let {
                                Logger.log("requestGetRoleViewPermissions",it)
                                obs.resume(null)
                            }
                        } catch (ex: Exception) {
                            // The last argument is true for every method except
                            // PostEndpointErrors.method; this method's own name is always
                            // different, so it is true here.
                            Logger.log(core.network.TAG,ex.message ?: "$ex",req.method,req.method != PostEndpointErrors.method)
                            // Any exception while decoding the reply also resumes with null under
                            // requestDecodeError.
                            var response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestDecodeError)
                            val result: GetRoleViewPermissions.Response? = response.result
                            result?.let { obsResult ->
                                obs.resume(obsResult.views)
                            }

                            val error: EndpointError? = response.error
                            error?.let {
                                Logger.log("requestGetRoleViewPermissions",it)
                                obs.resume(null)
                            }
                        }
                    }

                    // The entry is stored before any send attempt, so it is in the map whichever
                    // branch below runs.
                    core.network.requests[req.id] = socketRequest

                    // Only SYNCED and CONNECTED states send now; sent is flipped to true after
                    // sendRequest returns and the entry is stored again with that flag set.
                    if (core.network.currentState ==  NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        core.network.socket.sendRequest(socketRequest.byteString)
                        socketRequest.sent = true
                        core.network.requests[req.id] = socketRequest
                        Logger.log(core.network.TAG,"sendRequest: $jsonBody",false,Logger.LogType.Debug)
                    } else {
                        // Not connected yet: the request stays queued unsent
                        core.network.requests[req.id] = socketRequest
                    }
                } catch (ex: Exception) {
                    // Cancelling the timer keeps the timeout task from resuming a second time, and
                    // removing the entry drops the request that never got registered or sent
                    // properly.
                    timer.cancel()
                    core.network.requests.remove(req.id)
                    Logger.log(core.network.TAG,ex.message ?: "$ex",req.method,true)
                    // Failures here come from encoding or registering the request, so they are
                    // reported as requestEncodeError.
                    var response: ResponseModel<GetRoleViewPermissions.Response> = ResponseModel(req.method,req.id,req.version,null,EndpointError.requestEncodeError)

                    val result: GetRoleViewPermissions.Response? = response.result
                    result?.let { obsResult ->
                        obs.resume(obsResult.views)
                    }

                    val error: EndpointError? = response.error
                    error?.let {
                        Logger.log("requestGetRoleViewPermissions",it)
                        obs.resume(null)
                    }
                }
            }
            else -> {}
        }

    }
}

/**
 * Looks up the instance AccessController's init stored; it throws "AccessController not inited"
 * when the key is absent or not a Storage.Value, so it may be used only after the controller has
 * been constructed for this core.
 */
val NCPCore.access: AccessController
    get() {
        val value = storage.storage["AccessController"]
        // The cast is unchecked by a type test, so a Storage.Value under this key holding another
        // type throws ClassCastException instead of reaching the "not inited" message.
        val controller = if (value is Storage.Value<*>) value.value as AccessController else null
        return controller ?: throw Exception("AccessController not inited")
    }
