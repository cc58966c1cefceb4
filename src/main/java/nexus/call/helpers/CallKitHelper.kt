/*
 * Keeps a local table of call records in step with the server and exposes it to a CallManager as
 * suspending queries. getCallHistory answers from stored rows when there are any; otherwise it
 * sends a history request, passes every returned call through saveCallHistory and resumes with the
 * collected rows, or with an empty list on any error. saveCallHistory inserts or updates a
 * CallObject by call id and, when asked, publishes a Create or Update event on the CallKit history
 * stream; saveCall runs it in the manager's scope with events on, and deleteCallHistory publishes
 * Delete. The socket requests share the network controller's pending-request map: each is
 * registered by id, sent at once only when connected or synced, and removed by its timer when no
 * reply comes. callStatReport sends statistics the same way but only logs errors.
 */
package nexus.call.helpers

import android.util.Log
import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.call.CallManager
import nexus.call.getCallKit
import nexus.call.methods.requests.CallHistoryRequest
import nexus.call.methods.requests.CallStatisticsSet
import nexus.call.models.CallObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume

// Reads the history from the local database first and asks the server only when nothing is stored.
suspend fun CallManager.getCallHistory(
    id: String?,
    limit: Int
): ArrayList<CallObject> = suspendCancellableCoroutine { obs ->
    var calls = ArrayList<CallObject>()
    // The block runs with the database as receiver, so this is what CallObject queries and
    // saveCallHistory receive; calls is a var because findAll's result replaces the empty list,
    // and the network callbacks later append to that same list.
    core.database.run {
        calls = CallObject.findAll(this, id, limit)
    }

    // Any stored row, even a single one, is returned by the final else branch; only an empty local
    // result goes to the server.
    if (calls.isEmpty()) {
        // With a null id both cursor fields are null and only the limit is sent; with an id the
        // request pages backwards, so id "c7" with limit 20 asks for up to 20 calls before c7,
        // matching the local lookup above.
        val req = if (id == null) {
            CallHistoryRequest(CallHistoryRequest.Params(null, null, limit))
        } else {
            CallHistoryRequest(
                CallHistoryRequest.Params(
                    id,
                    CallHistoryRequest.QueryType.before,
                    limit
                )
            )
        }

        // The request type is fixed here, so the when below takes the SOCKET branch; the HTTP
        // branches handle the other values of the same enum.
        val network = core.network
        val requestType = NetworkController.RequestType.SOCKET
        // Seconds; the socket timer is scheduled after 1000 * 30 = 30000 ms.
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // The HTTP path gives each request a fresh UUID, which the locally built error
                    // responses below reuse as their id.
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    // An anonymous TypeToken subclass keeps the generic argument at runtime, so
                    // the JSON adapter knows the params type inside RequestModel.
                    val type = object : TypeToken<RequestModel<CallHistoryRequest.Params>>() {}.type
                    val adapter = network.core.json.adapter<RequestModel<CallHistoryRequest.Params>>(type)
                    val reqJson = adapter.toJson(requestModel)

                    Logger.log(network.TAG, "request: $reqJson", false)

                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT takes headers and URL from the default configuration; HTTP and
                    // HTTP_AUTH use the account configuration, passing true as the first header
                    // flag only for HTTP_AUTH and adding the default API key.
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    } else {
                        headers = network.accountConfig.getHeaders(
                            requestType == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            network.defaultConfig.apiKey
                        )
                        url = network.accountConfig.httpUrl
                    }

                    // enqueue makes the call asynchronous: the coroutine stays suspended until one
                    // of the two callbacks resumes it on an OkHttp dispatcher thread.
                    network.apiClient.newCall(
                        Request.Builder()
                            .headers(headers)
                            .post(reqJson.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(url)
                            .build()
                    ).enqueue(object : Callback {
                        // A transport failure gets a locally built response with
                        // requestNetworkError and no result, so only the error branch runs and the
                        // caller gets an empty list.
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${network.TAG}:onFailure", e, true)

                            val res = ResponseModel<CallHistoryRequest.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestNetworkError
                            )

                            res.result?.let { response ->
                                core.database.run {
                                    calls.addAll(response.calls.map { call ->
                                        saveCallHistory(this, call)
                                    })
                                    obs.resume(calls)
                                }
                            }

                            res.error?.let {
                                obs.resume(ArrayList())
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // An OkHttp body can be read only once, so the string is kept in a
                            // local for both the log and the decoder.
                            val responseBody = response.body?.string()

                            Logger.log(network.TAG, "responseBody: $responseBody")

                            // A non-2xx status or a missing body skips decoding and is reported
                            // like a transport failure.
                            if (response.isSuccessful && responseBody != null) {
                                try {
                                    val responseModel =
                                        object : TypeToken<ResponseModel<CallHistoryRequest.Response>>() {}.type
                                    val responseAdapter =
                                        network.core.json.adapter<ResponseModel<CallHistoryRequest.Response>>(responseModel)
                                    val fromJson =
                                        responseAdapter.fromJson(responseBody)

                                    // A decoder returning null is treated as a network error
                                    // rather than as an empty history.
                                    if (fromJson != null) {
                                        val res = fromJson
                                        // Each saveCallHistory returns the stored object, which is
                                        // appended to calls; since calls was empty, the caller
                                        // receives exactly the server's calls, in server order, as
                                        // stored.
                                        res.result?.let { response ->
                                            core.database.run {
                                                calls.addAll(response.calls.map { call ->
                                                    saveCallHistory(this, call)
                                                })
                                                obs.resume(calls)
                                            }
                                        }

                                        // An error from the server answers with an empty list.
                                        res.error?.let {
                                            obs.resume(ArrayList())
                                        }
                                    } else {
                                        val res = ResponseModel<CallHistoryRequest.Response>(
                                            req.method,
                                            req.id,
                                            req.version,
                                            null,
                                            EndpointError.requestNetworkError
                                        )

                                        res.result?.let { response ->
                                            core.database.run {
                                                calls.addAll(response.calls.map { call ->
                                                    saveCallHistory(this, call)
                                                })
                                                obs.resume(calls)
                                            }
                                        }

                                        res.error?.let {
                                            obs.resume(ArrayList())
                                        }
                                    }

                                } catch (e: Exception) {
                                    Logger.log("${network.TAG}:decode", e, true)

                                    val res = ResponseModel<CallHistoryRequest.Response>(
                                        req.method,
                                        req.id,
                                        req.version,
                                        null,
                                        EndpointError.requestNetworkError
                                    )

                                    res.result?.let { response ->
                                        core.database.run {
                                            calls.addAll(response.calls.map { call ->
                                                saveCallHistory(this, call)
                                            })
                                            obs.resume(calls)
                                        }
                                    }

                                    res.error?.let {
                                        obs.resume(ArrayList())
                                    }
                                }
                            } else {
                                // Same outcome as a transport failure: requestNetworkError and an
                                // empty list.
                                val res = ResponseModel<CallHistoryRequest.Response>(
                                    req.method,
                                    req.id,
                                    req.version,
                                    null,
                                    EndpointError.requestNetworkError
                                )

                                res.result?.let { response ->
                                    core.database.run {
                                        calls.addAll(response.calls.map { call ->
                                            saveCallHistory(this, call)
                                        })
                                        obs.resume(calls)
                                    }
                                }

                                res.error?.let {
                                    obs.resume(ArrayList())
                                }
                            }
                        }

                    })
                } catch (e: Exception) {
                    Logger.log("${network.TAG}:encode", e, true)

                    val res = ResponseModel<CallHistoryRequest.Response>(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )
                    res.result?.let { response ->
                        core.database.run {
                            calls.addAll(response.calls.map { call ->
                                saveCallHistory(this, call)
                            })
                            obs.resume(calls)
                        }
                    }
                    res.error?.let {
                        obs.resume(ArrayList())
                    }
                }
            }

            // The socket path does not assign req.id and uses the id the request already carries
            // as the key in network.requests.
            NetworkController.RequestType.SOCKET -> {
                // Created outside the try so the encode catch below can cancel it.
                val timer = Timer()
                try {
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    val type = object : TypeToken<RequestModel<CallHistoryRequest.Params>>() {}.type
                    val adapter = network.core.json.adapter<RequestModel<CallHistoryRequest.Params>>(type)
                    val reqJson = adapter.toJson(requestModel)

                    // Answers with a time-out error when no response arrives in time
                    timer.schedule(object : TimerTask() {
                        // The time-out answer carries only an error, so the caller gets an empty
                        // list; then the timer stops and the pending entry for req.id is removed
                        // from network.requests.
                        override fun run() {
                            val res = ResponseModel<CallHistoryRequest.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestTimeOutError
                            )
                            res.result?.let { response ->
                                core.database.run {
                                    calls.addAll(response.calls.map { call ->
                                        saveCallHistory(this, call)
                                    })
                                    obs.resume(calls)
                                }
                            }
                            res.error?.let {
                                obs.resume(ArrayList())
                            }

                            // cancel ends the Timer's background thread; without it that thread
                            // would stay alive after this one-shot task.
                            timer.cancel()
                            network.requests.remove(req.id)
                            Log.e(network.TAG, "TimeOut: ${req.method}")
                        }
                    }, 1000 * timeOut)

                    // The request is stored with its encoded bytes, sent flag false and its timer;
                    // the trailing lambda is the reply handler, which receives the raw reply text
                    // or null.
                    val wsReq = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*reqJson.toByteArray()),
                        false,
                        timer
                    ) {
                        try {
                            val res = ResponseModel<CallHistoryRequest.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestDecodeError
                            )
                            // A null reply, or one the adapter decodes to null, falls back to the
                            // prepared requestDecodeError response and so to an empty list.
                            if (it != null) {
                                val type = object : TypeToken<ResponseModel<CallHistoryRequest.Response>>() {}.type
                                val adapter = network.core.json.adapter<ResponseModel<CallHistoryRequest.Response>>(type)
                                val responseModel = adapter.fromJson(it)

                                val r = responseModel ?: res
                                // calls is still the empty list from the local lookup, so a
                                // decoded result resumes with exactly the server's calls after
                                // each is stored.
                                r.result?.let { response ->
                                    core.database.run {
                                        calls.addAll(response.calls.map { call ->
                                            saveCallHistory(this, call)
                                        })
                                        obs.resume(calls)
                                    }
                                }
                                r.error?.let {
                                    obs.resume(ArrayList())
                                }
                            } else {
                                res.result?.let { response ->
                                    core.database.run {
                                        calls.addAll(response.calls.map { call ->
                                            saveCallHistory(this, call)
                                        })
                                        obs.resume(calls)
                                    }
                                }
                                res.error?.let {
                                    obs.resume(ArrayList())
                                }
                            }

                        } catch (e: Exception) {
                            // Decode failures are logged with the method name; the last flag is
                            // false only when the method equals PostEndpointErrors.method.
                            Logger.log(
                                network.TAG,
                                e.message ?: e.toString(),
                                req.method,
                                req.method != PostEndpointErrors.method
                            )


                            val res = ResponseModel<CallHistoryRequest.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestDecodeError
                            )
                            res.result?.let { response ->
                                core.database.run {
                                    calls.addAll(response.calls.map { call ->
                                        saveCallHistory(this, call)
                                    })
                                    obs.resume(calls)
                                }
                            }
                            res.error?.let {
                                obs.resume(ArrayList())
                            }
                        }
                    }

                    // Registering under req.id before the send means the entry exists before any
                    // reply can arrive.
                    network.requests[req.id] = wsReq

                    // Only a SYNCED or CONNECTED socket gets the bytes now; in any other state the
                    // entry stays in network.requests with sent false and the timer running, so it
                    // answers with a time-out after 30 s unless a reply comes first.
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        network.socket.sendRequest(wsReq.byteString)
                        wsReq.sent = true

                        network.requests[req.id] = wsReq
                        Logger.log(network.TAG, "sendRequest: $reqJson", false, Logger.LogType.Debug)
                    } else {
                        network.requests[req.id] = wsReq
                    }

                } catch (e: Exception) {
                    // When building or registering the request fails, the timer and any stored
                    // entry are dropped, so no time-out answer follows the encode error.
                    Logger.log(network.TAG, e.message ?: e.toString(), req.method, true)
                    timer.cancel()
                    network.requests.remove(req.id)

                    val res = ResponseModel<CallHistoryRequest.Response>(
                        req.method,
                        req.id,
                        req.version,
                        null,
                        EndpointError.requestEncodeError
                    )
                    res.result?.let { response ->
                        core.database.run {
                            calls.addAll(response.calls.map { call ->
                                saveCallHistory(this, call)
                            })
                            obs.resume(calls)
                        }
                    }
                    res.error?.let {
                        obs.resume(ArrayList())
                    }
                }
            }

            else -> {}
        }
    } else {
        // Local rows found: answer at once with them and send no request.
        obs.resume(calls)
    }
}

/**
 * Upserts one server call into the local table keyed by call.id and returns the stored CallObject;
 * callers pass the database they hold, as getCallHistory and saveCall do inside core.database.run.
 * notify defaults to false, so loading history emits no events, while saveCall turns it on.
 */
fun CallManager.saveCallHistory(
    db: SQLiteDatabase,
    call: PublicCall,
    notify: Boolean = false
): CallObject {
    // The lookup decides between insert and update, so saving the same call twice leaves one row
    // holding the later values.
    val findBy = CallObject.findBy(db, call.id)
    if (findBy == null) {
        // Times are converted to Long; endedAt and connectedAt stay null for a call that has not
        // ended or connected.
        val history = CallObject(
            call.id,
            call.type,
            call.state,
            call.channel,
            call.participants,
            call.startedAt.toLong(),
            call.endedAt?.toLong(),
            call.connectedAt?.toLong()
        )

        history.insert(db)
        // Read back, so that the caller's account and the channel are filled in as for every stored row.
        val saved = CallObject.findBy(db, call.id) ?: history

        // Subscribers to callHistoryUpdates get a Create event carrying the read-back object, the
        // same one returned.
        if (notify) {
            getCallKit(this.core).callHistoryUpdates.accept(
                NotifyObject(
                    NotifyType.Create,
                    saved
                )
            )
        }
        return saved
    } else {
        // Every server field except the id overwrites the stored row, nulls included: a call whose
        // endedAt comes back null loses a stored end time.
        findBy.state = call.state
        findBy.type = call.type
        findBy.channelId = call.channel
        findBy.participants = call.participants
        findBy.startedAt = call.startedAt.toLong()
        findBy.endedAt = call.endedAt?.toLong()
        findBy.connectedAt = call.connectedAt?.toLong()

        findBy.update(db)

        // An existing row produces an Update event with the same object that is returned.
        if (notify) {
            getCallKit(this.core).callHistoryUpdates.accept(
                NotifyObject(
                    NotifyType.Update,
                    findBy
                )
            )
        }
        return findBy
    }
}

/**
 * A null accountId answers with an empty list without touching the database; otherwise up to limit
 * rows for that account are read.
 */
suspend fun CallManager.getCallsByAccount(
    accountId: String?,
    limit: Int
): ArrayList<CallObject> = suspendCancellableCoroutine { obs ->
    core.database.run {
        obs.resume(accountId?.let { CallObject.findByAccountId(this, it, limit) } ?: ArrayList())
    }
}

/**
 * Mirrors getCallsByAccount, filtering on the channel id; a null channelId gives an empty list
 * with no query.
 */
suspend fun CallManager.getCallsByChannel(
    channelId: String?,
    limit: Int
): ArrayList<CallObject> = suspendCancellableCoroutine { obs ->
    core.database.run {
        obs.resume(channelId?.let { CallObject.findByChannelId(this, it, limit) } ?: ArrayList())
    }
}


/**
 * Resumes true only when a row with callId existed and was deleted; a null or unknown id gives
 * false and publishes nothing.
 */
suspend fun CallManager.deleteCallHistory(
    callId: String?
): Boolean = suspendCancellableCoroutine { obs ->
    core.database.run {
        // The two ?.let steps yield null when either the id or the row is missing, which routes to
        // the ?: run branch.
        callId?.let { CallObject.findBy(this, it) }?.let {
            it.delete(this)
            // Inside core.database.run, this is the database, so the labelled
            // this@deleteCallHistory reaches the CallManager's core; the Delete event carries the
            // object read before deletion.
            getCallKit(this@deleteCallHistory.core).callHistoryUpdates.accept(
                NotifyObject(
                    NotifyType.Delete,
                    it
                )
            )
            obs.resume(true)
        } ?: run {
            obs.resume(false)
        }
    }
}

/**
 * Returns before the save runs in the manager's scope; notify is true, so each save emits a Create
 * or Update event.
 */
fun CallManager.saveCall(call: PublicCall) {
    scope.launch {
        core.database.run {
            saveCallHistory(this, call, true)
        }
    }
}

/**
 * Reports call statistics to the server and returns nothing; outcomes, including server errors and
 * time-outs, are only logged.
 */
fun CallManager.callStatReport(params: CallStatisticsSet.Params) {
    val req = CallStatisticsSet(params)

    // Takes the network from the NCPCore singleton rather than from this manager's core.
    val network = NCPCore.instance.network
    val requestType = NetworkController.RequestType.SOCKET
    // The socket time-out is 1000 * 5 = 5000 ms, shorter than the 30 s used for history.
    val timeOut = 5L

    when (requestType) {
        NetworkController.RequestType.HTTP,
        NetworkController.RequestType.HTTP_AUTH,
        NetworkController.RequestType.HTTP_DEFAULT -> {
            try {
                req.id = UUID.randomUUID().toString()
                val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                val type = object : TypeToken<RequestModel<CallStatisticsSet.Params>>() {}.type
                val adapter = network.core.json.adapter<RequestModel<CallStatisticsSet.Params>>(type)
                val reqJson = adapter.toJson(requestModel)

                Logger.log(network.TAG, "request: $reqJson", false)

                val headers: Headers
                val url: String
                if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                    headers = network.defaultConfig.getHeaders(false, true)
                    url = network.defaultConfig.httpUrl
                } else {
                    headers = network.accountConfig.getHeaders(
                        requestType == NetworkController.RequestType.HTTP_AUTH,
                        true,
                        network.defaultConfig.apiKey
                    )
                    url = network.accountConfig.httpUrl
                }

                network.apiClient.newCall(
                    Request.Builder()
                        .headers(headers)
                        .post(reqJson.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(url)
                        .build()
                ).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Logger.log("${network.TAG}:onFailure", e, true)

                        val res = ResponseModel<CallStatisticsSet.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestNetworkError
                        )

                        // There is no caller to answer, so errors go to Logger.log; a success
                        // result is never read.
                        res.error?.let { error ->
                            Logger.log(error)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val responseBody = response.body?.string()

                        Logger.log(network.TAG, "responseBody: $responseBody")

                        // A non-2xx status or missing body is logged as requestNetworkError; a
                        // parsed reply is logged only when it carries an error.
                        if (response.isSuccessful && responseBody != null) {
                            try {
                                val responseModel =
                                    object : TypeToken<ResponseModel<CallStatisticsSet.Response>>() {}.type
                                val responseAdapter =
                                    network.core.json.adapter<ResponseModel<CallStatisticsSet.Response>>(responseModel)
                                val fromJson =
                                    responseAdapter.fromJson(responseBody)

                                if (fromJson != null) {
                                    val res = fromJson
                                    res.error?.let { error ->
                                        Logger.log(error)
                                    }
                                } else {
                                    val res = ResponseModel<CallStatisticsSet.Response>(
                                        req.method,
                                        req.id,
                                        req.version,
                                        null,
                                        EndpointError.requestNetworkError
                                    )
                                    res.error?.let { error ->
                                        Logger.log(error)
                                    }
                                }

                            } catch (e: Exception) {
                                Logger.log("${network.TAG}:decode", e, true)

                                val res = ResponseModel<CallStatisticsSet.Response>(
                                    req.method,
                                    req.id,
                                    req.version,
                                    null,
                                    EndpointError.requestNetworkError
                                )

                                res.error?.let { error ->
                                    Logger.log(error)
                                }
                            }
                        } else {
                            val res = ResponseModel<CallStatisticsSet.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestNetworkError
                            )

                            res.error?.let { error ->
                                Logger.log(error)
                            }
                        }
                    }

                })
            } catch (e: Exception) {
                Logger.log("${network.TAG}:encode", e, true)

                val res = ResponseModel<CallStatisticsSet.Response>(
                    req.method,
                    req.id,
                    req.version,
                    null,
                    EndpointError.requestEncodeError
                )

                res.error?.let { error ->
                    Logger.log(error)
                }
            }
        }

        // Same socket flow as getCallHistory: encode, arm the timer, register under req.id, send
        // only when SYNCED or CONNECTED.
        NetworkController.RequestType.SOCKET -> {
            try {
                val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                val type = object : TypeToken<RequestModel<CallStatisticsSet.Params>>() {}.type
                val adapter = network.core.json.adapter<RequestModel<CallStatisticsSet.Params>>(type)
                val reqJson = adapter.toJson(requestModel)

                // Logs a time-out error when no response arrives in time
                val timer = Timer()
                // After 5 s without a reply this logs requestTimeOutError, stops the timer and
                // drops the pending entry.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val res = ResponseModel<CallStatisticsSet.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestTimeOutError
                        )
                        res.error?.let { error ->
                            Logger.log(error)
                        }

                        timer.cancel()
                        network.requests.remove(req.id)
                        Log.e(network.TAG, "TimeOut: ${req.method}")
                    }
                }, 1000 * timeOut)

                // The handler logs an error from the reply, or the prepared decode error when the
                // reply is null.
                val wsReq = NetworkController.WebSocketRequest(
                    req.id,
                    ByteString.of(*reqJson.toByteArray()),
                    false,
                    timer
                ) {
                    try {
                        val res = ResponseModel<CallStatisticsSet.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestDecodeError
                        )
                        if (it != null) {
                            val type = object : TypeToken<ResponseModel<CallStatisticsSet.Response>>() {}.type
                            val adapter = network.core.json.adapter<ResponseModel<CallStatisticsSet.Response>>(type)
                            val responseModel = adapter.fromJson(it)

                            // A reply the adapter turns into null is logged as the prepared decode
                            // error.
                            val r = responseModel ?: res
                            r.error?.let { error ->
                                Logger.log(error)
                            }
                        } else {
                            res.error?.let { error ->
                                Logger.log(error)
                            }
                        }

                    } catch (e: Exception) {
                        Logger.log(
                            network.TAG,
                            e.message ?: e.toString(),
                            req.method,
                            req.method != PostEndpointErrors.method
                        )


                        val res = ResponseModel<CallStatisticsSet.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestDecodeError
                        )
                        res.error?.let { error ->
                            Logger.log(error)
                        }
                    }
                }

                network.requests[req.id] = wsReq

                // When not connected the entry waits in network.requests while the 5 s timer runs,
                // so it is logged as timed out unless a reply arrives first.
                if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                    network.socket.sendRequest(wsReq.byteString)
                    wsReq.sent = true

                    network.requests[req.id] = wsReq
                    Logger.log(network.TAG, "sendRequest: $reqJson", false, Logger.LogType.Debug)
                } else {
                    network.requests[req.id] = wsReq
                }

            } catch (e: Exception) {
                // Encode or registration failures are logged with the method name and then as
                // requestEncodeError through Logger.log(error).
                Logger.log(network.TAG, e.message ?: e.toString(), req.method, true)

                val res = ResponseModel<CallStatisticsSet.Response>(
                    req.method,
                    req.id,
                    req.version,
                    null,
                    EndpointError.requestEncodeError
                )
                res.error?.let { error ->
                    Logger.log(error)
                }
            }
        }

        else -> {}
    }

}
