package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetSettings
import nexus.core.methods.account.SetPresence
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString
import kotlin.text.Charsets

// Settings and presence requests, sent over HTTP or the socket, with the
// outcome passed on to the caller.
@Suppress("unused")
class AccountController: AnyController() {
    /**
     * Fetches the account settings and hands a successful result to notifyUserSettings.
     */
    fun requestGetSettings()
    {
        // Runs in a fresh scope on an IO thread. No job is returned, so the caller can neither
        // wait for nor cancel the request. Results arrive only through notifyUserSettings, and
        // failures are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            val network = NCPCore.instance.network
            val req = GetSettings(GetSettings.Params())
            // Requests go over the socket; the timeout is in seconds
            val requestType = RequestType.SOCKET
            // Seconds until the timer reports requestTimeOut.
            val timeOut: Long = 30
            // BEGIN NETWORK REQUEST
            when (requestType) {
                // The HTTP variants set a fresh random id before encoding, so each call gets its
                // own key in network.requests.
                RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                    try {
                        // BUILD REQUEST
                        req.id = UUID.randomUUID().toString()
                        // The envelope carries id, version, method and params in that order.
                        val requestModel = RequestModel<GetSettings.Params>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        // GENERATE JSON
                        val type = object :
                            TypeToken<RequestModel<GetSettings.Params>>() {}.type
                        val adapter: JsonAdapter<RequestModel<GetSettings.Params>> =
                            network.core.json.adapter(type)
                        val encoder = adapter.toJson(requestModel)
                        Logger.log(network.TAG, "request: $encoder", false)
                        // BUILD REQUEST BODY
                        val requestBody = RequestBody.create(
                            MediaType.parse("UTF-8"),
                            encoder
                        )
                        // CREATE REQUEST
                        val (headers, url) = when (requestType) {
                            // HTTP_DEFAULT takes its headers and URL from defaultConfig. The other
                            // two use accountConfig but still pass the default config's API key.
                            RequestType.HTTP_DEFAULT -> {
                                Pair(
                                    network.defaultConfig.getHeaders(false, true),
                                    network.defaultConfig.httpUrl
                                )
                            }
                            else -> {
                                // HTTP_AUTH differs from plain HTTP only in the first flag passed
                                // to getHeaders.
                                if (requestType == RequestType.HTTP_AUTH) {
                                    Pair(
                                        network.accountConfig.getHeaders(
                                            true,
                                            true,
                                            apiKey = network.defaultConfig.apiKey
                                        ),
                                        network.accountConfig.httpUrl
                                    )
                                    // NORMAL CALL
                                } else {
                                    Pair(
                                        network.accountConfig.getHeaders(
                                            false,
                                            true,
                                            apiKey = network.defaultConfig.apiKey
                                        ),
                                        network.accountConfig.httpUrl
                                    )
                                }
                            }
                        }
                        val request = Request.Builder().headers(headers)
                            .post(requestBody).url(url).build()
                        // REQUEST WITH NEW CALL
                        network.apiClient.newCall(request).enqueue(object : Callback {
                            // Runs on an OkHttp callback thread. The map entry is cleared first,
                            // whatever the body holds.
                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    // Time Out
                                    if (network.requests.containsKey(req.id)) {
                                        network.requests.remove(req.id)
                                    }
                                    // BEGIN TYPE BODY
                                    val responseBody = response.body()
                                    // A response without a body is logged as a failure, and
                                    // nothing is notified.
                                    if (responseBody != null) {
                                        val type = object :
                                            TypeToken<ResponseModel<GetSettings.Response>>() {}.type
                                        val adapter =
                                            network.core.json.adapter<ResponseModel<GetSettings.Response>>(
                                                type
                                            )
                                        val responseModel = adapter.fromJson(responseBody.source())
                                        if (responseModel != null) {
                                            // A server error is only logged here. If the same
                                            // reply also carries a result, that result is still
                                            // applied below.
                                            responseModel.error?.let {
                                                Logger.log(
                                                    req.method,
                                                    Connectivity("PROCESSING REQUEST. ERROR HANDLED")
                                                )
                                            }
                                            responseModel.result?.let {
                                                notifyUserSettings(
                                                    SyncSettingsNotify.Params(
                                                        it.id,
                                                        it.voip,
                                                        it.network,
                                                        it.user,
                                                        it.app
                                                    )
                                                )
                                                Logger.log(req.method, Successful("510022"))
                                            }
                                        } else {
                                            Logger.log(req.method, Failure("510004"))
                                        }
                                    } else {
                                        Logger.log(req.method, Failure("510003"))
                                    }
                                } catch (e: Exception) {
                                    Logger.log(req.method, e, true)
                                }
                            }

                            // Transport failures are only logged, and no settings are notified.
                            override fun onFailure(call: Call, e: IOException) {
                                try {
                                    // TIMED OUT
                                    if (network.requests.containsKey(req.id)) {
                                        network.requests.remove(req.id)
                                    }
                                    // THROW ERROR FOR CALLBACK, AND CLOSE
                                    Logger.log(req.method, e, false)
                                } catch (e: Exception) {
                                    Logger.log(req.method, e, true)
                                }
                            }
                        })
                    } catch (e: Exception) {
                        // Building or encoding the request failed before anything was sent. This
                        // model carries only requestEncodeError, so the error is what gets logged.
                        Logger.log("${network.TAG}:encode", e, true)
                        // NOTIFY ERROR / TIMEOUT
                        val resultModel = ResponseModel<GetSettings.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        resultModel.result?.let {
                            notifyUserSettings(
                                SyncSettingsNotify.Params(
                                    it.id,
                                    it.voip,
                                    it.network,
                                    it.user,
                                    it.app
                                )
                            )
                        }
                        resultModel.error?.let {
                            Logger.log("requestGetSettings", it)
                        }
                    }
                }
                RequestType.SOCKET -> {
                    try {
                        // BUILD REQUEST
                        val requestModel = RequestModel<GetSettings.Params>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        // GENERATE JSON
                        val type = object :
                            TypeToken<RequestModel<GetSettings.Params>>() {}.type
                        // This branch does not assign a new req.id. The id the GetSettings object
                        // already holds keys the map, the timer and the reply.
                        val adapter: JsonAdapter<RequestModel<GetSettings.Params>> =
                            network.core.json.adapter(type)
                        val result = adapter.toJson(requestModel)
                        //GENERATE TIMEOUT
                        val timer = Timer()
                        // timeOut is in seconds and schedule takes milliseconds, so 30 becomes
                        // 30000 ms. Each call creates its own Timer, with its own background
                        // thread.
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                try {
                                    // A timeout is reported only while the request is still
                                    // pending. Once the reply handler has removed the entry, this
                                    // check makes a late timer do nothing.
                                    if (network.requests.containsKey(req.id)) {
                                        network.requests.remove(req.id)
                                        // NOTIFY ERROR / TIMEOUT
                                        val resultModel =
                                            ResponseModel<GetSettings.Response>(
                                                req.method,
                                                req.id,
                                                req.version,
                                                null,
                                                EndpointError.requestTimeOut
                                            )
                                        resultModel.result?.let {
                                            notifyUserSettings(
                                                SyncSettingsNotify.Params(
                                                    it.id,
                                                    it.voip,
                                                    it.network,
                                                    it.user,
                                                    it.app
                                                )
                                            )
                                        }
                                        resultModel.error?.let {
                                            Logger.log("requestGetSettings", it)
                                            return
                                        }
                                    }
                                } catch (e: Exception) {
                                    Logger.log(
                                        network.TAG,
                                        e.message ?: "SOME ERROR OCCURRED",
                                        req.method,
                                        true
                                    )
                                }
                            }
                        }, timeOut * 1000)
                        // MAKE REQUEST
                        val byteString = ByteString.of(*result.toByteArray(Charsets.UTF_8))
                        // ADD REQUEST TO QUEUE
                        val currentRequest = WebSocketRequest(
                            req.id,
                            byteString,
                            false,
                            timer
                        ) { response ->
                            if (network.requests.containsKey(req.id)) {
                                // Removing the entry here stops the pending timer from later
                                // reporting a timeout for this id.
                                network.requests.remove(req.id)
                            }
                            // NOTIFY SUCCESS
                            val responseType = object :
                                TypeToken<ResponseModel<GetSettings.Response>>() {}.type
                            // If the reply cannot be parsed, the result is null and neither branch
                            // below runs. The entry is already gone, so the timer reports nothing
                            // either.
                            val responseModel =
                                network.core.json.adapter<ResponseModel<GetSettings.Response>>(
                                    responseType
                                ).fromJson(response)
                            responseModel?.result?.let {
                                notifyUserSettings(
                                    SyncSettingsNotify.Params(
                                        it.id,
                                        it.voip,
                                        it.network,
                                        it.user,
                                        it.app
                                    )
                                )
                            }
                            responseModel?.error?.let {
                                Logger.log("requestGetSettings", it)
                            }
                        }
                        // The entry is put in the map before the send, so a reply that comes back
                        // at once can still find it by id. The timer and the reply handler both
                        // depend on this entry.
                        network.requests[req.id] = currentRequest
                        // CHECK STATE
                        if (network.currentState == ConnectionState.SYNCED || network.currentState == ConnectionState.CONNECTED) {
                            // MAKE SOCKET REQUEST : SEND REQUEST AND UPDATE PENDING
                            network.socket.sendRequest(currentRequest.byteString)
                            // Marks the entry as sent. currentRequest is the same object already
                            // stored under req.id, so the put below stores that same reference
                            // again.
                            currentRequest.sent = true
                            network.requests[req.id] = currentRequest
                            Logger.log(network.TAG, "sendRequest: $result", false, Logger.LogType.Debug)
                        } else {
                            // If the socket is neither SYNCED nor CONNECTED, the request stays in
                            // the map with sent still false, and this method does not send it. The
                            // timeout still counts from when it was scheduled.
                            network.requests[req.id] = currentRequest
                        }
                    } catch (e: Exception) {
                        // This also catches a failure in sendRequest. In that case the entry and
                        // the timer are already in place, so a timeout may still be logged later.
                        Logger.log(
                            network.TAG,
                            e.message ?: e.toString(),
                            req.method,
                            true
                        )
                        val resultModel = ResponseModel<GetSettings.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        resultModel.result?.let {
                            notifyUserSettings(
                                SyncSettingsNotify.Params(
                                    it.id,
                                    it.voip,
                                    it.network,
                                    it.user,
                                    it.app
                                )
                            )
                        }
                        resultModel.error?.let {
                            Logger.log("requestGetSettings", it)
                        }
                    }
                }
                else -> {}
            }
        }
    }
    /**
     * Sets presence for the current account. The Observable is cold, so every subscription builds
     * and sends a new request. It emits one Response and then completes, or it ends with an error.
     */
    fun requestSetPresence(state: String?, status: String?, emoji: String?, activity: String?): Observable<SetPresence.Response>
    {
        // The block runs on an io thread and events are delivered on the Android main thread (see
        // subscribeOn/observeOn below). If there is no current account or account id, the block
        // does nothing, and the Observable never emits, errors or completes.
        return Observable.create<SetPresence.Response> { emitter ->
            NCPCore.instance.currentAccount?.accountId?.let { accountId ->
                // BUILD METHOD AND REQUEST
                val params = SetPresence.Params(state = state, status = status, emoji = emoji, activity = activity)
                val req = SetPresence(params)
                val network = NCPCore.instance.network
                // Requests go over the socket; the timeout is in seconds
                val requestType = RequestType.SOCKET
                // Seconds until the timer reports requestTimeOut to the subscriber.
                val timeOut: Long = 30
                // BEGIN NETWORK REQUEST
                when (requestType) {
                    // The HTTP variants set a fresh random id before encoding, so each call gets
                    // its own key in network.requests.
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                        try {
                            // BUILD REQUEST
                            req.id = UUID.randomUUID().toString()
                            val requestModel = RequestModel<SetPresence.Params>(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                            // GENERATE JSON
                            val type = object :
                                TypeToken<RequestModel<SetPresence.Params>>() {}.type
                            val adapter: JsonAdapter<RequestModel<SetPresence.Params>> =
                                network.core.json.adapter(type)
                            val encoder = adapter.toJson(requestModel)
                            Logger.log(network.TAG, "request: $encoder", false)
                            // BUILD REQUEST BODY
                            val requestBody = RequestBody.create(
                                MediaType.parse("UTF-8"),
                                encoder
                            )
                            // CREATE REQUEST
                            val (headers, url) = when (requestType) {
                                // HTTP_DEFAULT takes its headers and URL from defaultConfig. The
                                // other two use accountConfig but still pass the default config's
                                // API key.
                                RequestType.HTTP_DEFAULT -> {
                                    Pair(
                                        network.defaultConfig.getHeaders(false, true),
                                        network.defaultConfig.httpUrl
                                    )
                                }
                                else -> {
                                    if (requestType == RequestType.HTTP_AUTH) {
                                        Pair(
                                            network.accountConfig.getHeaders(
                                                true,
                                                true,
                                                apiKey = network.defaultConfig.apiKey
                                            ),
                                            network.accountConfig.httpUrl
                                        )
                                        // NORMAL CALL
                                    } else {
                                        Pair(
                                            network.accountConfig.getHeaders(
                                                false,
                                                true,
                                                apiKey = network.defaultConfig.apiKey
                                            ),
                                            network.accountConfig.httpUrl
                                        )
                                    }
                                }
                            }
                            val request = Request.Builder().headers(headers)
                                .post(requestBody).url(url).build()
                            // REQUEST WITH NEW CALL
                            network.apiClient.newCall(request).enqueue(object : Callback {
                                // Runs on an OkHttp callback thread. The map entry is cleared
                                // before the body is read.
                                override fun onResponse(call: Call, response: Response) {
                                    try {
                                        // Time Out
                                        if (network.requests.containsKey(req.id)) {
                                            network.requests.remove(req.id)
                                        }
                                        // BEGIN TYPE BODY
                                        val responseBody = response.body()
                                        if (responseBody != null) {
                                            val type = object :
                                                TypeToken<ResponseModel<SetPresence.Response>>() {}.type
                                            val adapter =
                                                network.core.json.adapter<ResponseModel<SetPresence.Response>>(
                                                    type
                                                )
                                            val responseModel =
                                                adapter.fromJson(responseBody.source())
                                            if (responseModel != null) {
                                                // The error is checked before the result. If a reply
                                                // holds both, the stream ends with the error.
                                                // accountUpdates still runs for the result, but
                                                // onNext and onComplete are then ignored.
                                                responseModel.error?.let {
                                                    Logger.log(
                                                        req.method,
                                                        Connectivity("PROCESSING REQUEST. ERROR HANDLED")
                                                    )
                                                    // tryOnError does not throw and does not go to the
                                                    // global handler when the subscriber is already gone
                                                    // or the stream has ended.
                                                    emitter.tryOnError(it)
                                                }
                                                responseModel.result?.let {
                                                    val update = PublicProfile().apply {
                                                        accountID = accountId
                                                        presence = it.presence
                                                    }
                                                    // The new presence is published locally for the
                                                    // current account before the subscriber receives the
                                                    // response.
                                                    accountUpdates(arrayOf(update))
                                                    emitter.onNext(it)
                                                    emitter.onComplete()
                                                    Logger.log(req.method, Successful("510022"))
                                                }
                                            } else {
                                                Logger.log(req.method, Failure("510004"))
                                                // A body that parses to null ends the stream with an
                                                // error instead of leaving it open.
                                                emitter.tryOnError(Exception("Failed To Parse Response Body"))
                                            }
                                        } else {
                                            Logger.log(req.method, Failure("510003"))
                                            // A missing body also ends the stream with an error.
                                            emitter.tryOnError(Exception("Failed To Access Response Body"))
                                        }
                                    } catch (e: Exception) {
                                        Logger.log(req.method, e, true)
                                        // Any exception while reading or applying the reply
                                        // reaches the subscriber.
                                        emitter.tryOnError(e)
                                    }
                                }

                                override fun onFailure(call: Call, e: IOException) {
                                    try {
                                        // TIMED OUT
                                        if (network.requests.containsKey(req.id)) {
                                            network.requests.remove(req.id)
                                        }
                                        // THROW ERROR FOR CALLBACK, AND CLOSE
                                        Logger.log(req.method, e, false)
                                        // The IOException from OkHttp is passed straight to the
                                        // subscriber.
                                        emitter.tryOnError(e)
                                    } catch (e: Exception) {
                                        Logger.log(req.method, e, true)
                                    }
                                }
                            })
                        } catch (e: Exception) {
                            // Building or encoding the request failed before anything was sent.
                            // This model carries only requestEncodeError.
                            Logger.log("${network.TAG}:encode", e, true)
                            // NOTIFY ERROR / TIMEOUT
                            val resultModel = ResponseModel<SetPresence.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                            )
                            resultModel.result?.let {
                                val update = PublicProfile().apply {
                                    accountID = accountId
                                    presence = it.presence
                                }
                                accountUpdates(arrayOf(update))
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            // The subscriber receives requestEncodeError as the error.
                            resultModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    RequestType.SOCKET -> {
                        try {
                            // BUILD REQUEST
                            val requestModel = RequestModel<SetPresence.Params>(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                            // GENERATE JSON
                            val type = object :
                                TypeToken<RequestModel<SetPresence.Params>>() {}.type
                            // This branch does not assign a new req.id. The id the SetPresence
                            // object already holds keys the map, the timer and the reply.
                            val adapter: JsonAdapter<RequestModel<SetPresence.Params>> =
                                network.core.json.adapter(type)
                            val result = adapter.toJson(requestModel)
                            //GENERATE TIMEOUT
                            val timer = Timer()
                            // 30 seconds becomes 30000 ms. Each call creates its own Timer, with
                            // its own background thread.
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    try {
                                        // A timeout is reported only while the request is still
                                        // pending. Once the reply handler has removed the entry,
                                        // this check makes a late timer do nothing.
                                        if (network.requests.containsKey(req.id)) {
                                            network.requests.remove(req.id)
                                            // NOTIFY ERROR / TIMEOUT
                                            val resultModel =
                                                ResponseModel<SetPresence.Response>(
                                                    req.method,
                                                    req.id,
                                                    req.version,
                                                    null,
                                                    EndpointError.requestTimeOut
                                                )
                                            resultModel.result?.let {
                                                val update = PublicProfile().apply {
                                                    accountID = accountId
                                                    presence = it.presence
                                                }
                                                accountUpdates(arrayOf(update))
                                                emitter.onNext(it)
                                                emitter.onComplete()
                                            }
                                            // The timeout model carries only the error, so the
                                            // subscriber receives requestTimeOut.
                                            resultModel.error?.let {
                                                emitter.tryOnError(it)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Logger.log(
                                            network.TAG,
                                            e.message ?: "SOME ERROR OCCURRED",
                                            req.method,
                                            true
                                        )
                                    }
                                }
                            }, timeOut * 1000)
                            // MAKE REQUEST
                            val byteString = ByteString.of(*result.toByteArray(Charsets.UTF_8))
                            // ADD REQUEST TO QUEUE
                            val currentRequest = WebSocketRequest(
                                req.id,
                                byteString,
                                false,
                                timer
                            ) { response ->
                                if (network.requests.containsKey(req.id)) {
                                    // Removing the entry here stops the pending timer from later
                                    // sending requestTimeOut.
                                    network.requests.remove(req.id)
                                }
                                // NOTIFY SUCCESS
                                val responseType = object :
                                    TypeToken<ResponseModel<SetPresence.Response>>() {}.type
                                val responseModel =
                                    network.core.json.adapter<ResponseModel<SetPresence.Response>>(
                                        responseType
                                    ).fromJson(response)
                                // The result is handled before the error. If both are present, the
                                // stream completes first and the later tryOnError has no effect.
                                responseModel?.result?.let {
                                    val update = PublicProfile().apply {
                                        accountID = accountId
                                        presence = it.presence
                                    }
                                    accountUpdates(arrayOf(update))
                                    emitter.onNext(it)
                                    emitter.onComplete()
                                }
                                // If the reply has neither a result nor an error, or fails to
                                // parse, the subscriber gets no event. The entry is already
                                // removed, so the timer will not end the stream either.
                                responseModel?.error?.let {
                                    emitter.tryOnError(it)
                                }
                            }
                            // The entry is put in the map before the send, so an immediate reply
                            // can still find it by id.
                            network.requests[req.id] = currentRequest
                            // CHECK STATE
                            if (network.currentState == ConnectionState.SYNCED || network.currentState == ConnectionState.CONNECTED) {
                                // MAKE SOCKET REQUEST : SEND REQUEST AND UPDATE PENDING
                                network.socket.sendRequest(currentRequest.byteString)
                                currentRequest.sent = true
                                network.requests[req.id] = currentRequest
                                Logger.log(network.TAG, "sendRequest: $result", false, Logger.LogType.Debug)
                            } else {
                                // If the socket is neither SYNCED nor CONNECTED, the request stays
                                // in the map with sent still false, and this method does not send
                                // it. The timeout still counts from when it was scheduled.
                                network.requests[req.id] = currentRequest
                            }
                        } catch (e: Exception) {
                            // This also catches a failure in sendRequest. In that case the entry
                            // and the timer are already in place. The timer's later tryOnError
                            // then has no effect on the ended stream.
                            Logger.log(
                                network.TAG,
                                e.message ?: e.toString(),
                                req.method,
                                true
                            )
                            val resultModel = ResponseModel<SetPresence.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                            )
                            resultModel.result?.let {
                                val update = PublicProfile().apply {
                                    accountID = accountId
                                    presence = it.presence
                                }
                                accountUpdates(arrayOf(update))
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            resultModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }.subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
    }
}
