package nexus.call.helpers

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.timerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.getCallKit
import nexus.call.methods.requests.CallQualityGet
import nexus.call.ui.CallQualityDialog
import nexus.call.utils.CallStatistics
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString
import org.webrtc.RTCStatsCollectorCallback

/**
 * Rates a finished call: adds its length to the CallKit total, asks the server for quality
 * settings, and shows the rating dialog when the call lasted long enough. Nothing happens for a
 * call that never got a server id or never connected.
 */
private suspend fun CallManager.rateCall(callConfig: NexusCall) {
    // Both values are needed: serverId names the call in the dialog, and connectedAt is the start
    // point for the duration.
    if (callConfig.serverId == null || callConfig.connectedAt == null) return
    val callId = callConfig.serverId!!
    val endpointId = callConfig.endpointId
    // Duration is in milliseconds, measured from connection to now. For example, connectedAt 10000
    // and now 75000 give 65000.
    val callDuration = System.currentTimeMillis() - callConfig.connectedAt!!

    val callKit = NCPCore.getInstance().getCallKit()
    // The total grows before the request is sent, so it counts this call even when the quality
    // request fails or times out.
    callKit.callTime += callDuration

    val params = CallQualityGet.Params(
        language = NCPCore.getCurrentLanguage(),
        category = if (callConfig.type.isVideo) CallQualityGet.CategoryType.video else CallQualityGet.CategoryType.audio,
        call_type = callConfig.type.serverType
    )

    val startRateCallRequest = CallQualityGet(params)

    val networkController = core.network

    // The quality request is always sent over the socket
    val requestType = NetworkController.RequestType.SOCKET


    // Suspends until one of the paths below resumes it. Each failure becomes a ResponseModel with
    // a null result and an EndpointError, rather than an exception, so the code after this block
    // handles success and failure the same way.
    val endpointResponse = suspendCancellableCoroutine<ResponseModel<CallQualityGet.Response>> { cont ->

        val socketCallback: (String) -> Unit = { responseString ->
            try {
                val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                val result = adapter.fromJson(responseString)

                if (result != null) {
                    cont.resume(result)
                } else {
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestNetworkError
                    ))
                }
            } catch (e: Exception) {
                Logger.log("${networkController.TAG}:decode", e, true)
                cont.resume(ResponseModel(
                    method = startRateCallRequest.method,
                    id = startRateCallRequest.id,
                    v = startRateCallRequest.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                ))
            }
        }

        // requestType is fixed to SOCKET above, so that branch is the one taken here.
        when(
            requestType
        ){

            NetworkController.RequestType.SOCKET -> {

                try {

                    // The socket payload keeps the id the request was built with. That id is also
                    // the key in networkController.requests.
                    val requestCallMessagePayload = RequestModel(
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestString = adapter.toJson(requestCallMessagePayload)


                    // Fails the request when no answer arrives within five seconds
                    val timer = Timer()
                    // When it fires, it resumes with requestTimeOutError, stops its own timer
                    // thread and removes the pending entry from requests. The Timer is also handed
                    // over with the request as timerTask.
                    timer.schedule(timerTask {

                        cont.resume(
                            ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                v = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestTimeOutError
                            )
                        )

                        timer.cancel()
                        networkController.requests.remove(startRateCallRequest.id)
                        Log.e(networkController.TAG, "TimeOut: ${startRateCallRequest.method}")

                    }, 5 * 1000)


                    // The body is the UTF-8 bytes of the JSON string. isSent starts false and
                    // becomes true only after sendRequest is called below.
                    val requestModel = NetworkController.WebSocketRequest(
                        id = startRateCallRequest.id,
                        byteString = ByteString.of(*requestString.toByteArray()),
                        isSent = false,
                        timerTask = timer,
                        callback = socketCallback
                    )


                    // The entry is stored before anything is sent, so it is already in requests
                    // when the socket is used.
                    networkController.requests[startRateCallRequest.id] = requestModel
                    // The request is sent at once only in the SYNCED or CONNECTED state. In any
                    // other state it stays in requests with isSent false, and within this function
                    // only the five second timer resolves it.
                    if (networkController.currentState == NetworkController.ConnectionState.SYNCED || networkController.currentState == NetworkController.ConnectionState.CONNECTED) {
                        networkController.socket.sendRequest(requestModel.byteString)
                        requestModel.isSent = true
                        networkController.requests[startRateCallRequest.id] = requestModel
                        Logger.log(networkController.TAG,"sendRequest: $requestString", false, Logger.LogType.Debug)
                    } else {
                        networkController.requests[startRateCallRequest.id] = requestModel
                    }


                } catch (e: Exception) {
                    // Building or serializing the payload failed, so the result is
                    // requestEncodeError rather than requestNetworkError.
                    Logger.log(networkController.TAG, e.message ?: e.toString(), startRateCallRequest.method, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }
            NetworkController.RequestType.HTTP -> {
                try {

                    // Each HTTP variant replaces the request id with a fresh random UUID before
                    // building the payload. Replies and error models then carry that new id.
                    startRateCallRequest.id = UUID.randomUUID().toString()

                    val requestPayload = RequestModel(
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestBody = adapter.toJson(requestPayload)

                    Logger.log(networkController.TAG, "request: $requestBody", false)


                    val headers: Headers
                    val url: String

                    // HTTP_DEFAULT uses the default config with the API key and no auth. The other
                    // types use the account config, and they ask for auth headers only when the
                    // type is HTTP_AUTH.
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(needAuth = false, addApiKey = true)
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                        url = networkController.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestBody))
                        .url(url)
                        .build()


                    // enqueue runs asynchronously, so the continuation is resumed from OkHttp's
                    // callback thread.
                    val call: Call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        // Transport failures such as no connection or a dropped socket become
                        // requestNetworkError.
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${networkController.TAG}:onFailure", e, true)
                            cont.resume(ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                v = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestNetworkError
                            ))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            // The body can be read as a string only once, so it is kept in this
                            // value for both the log and the parse.
                            val responseBody = response.body()?.string()

                            Logger.log(networkController.TAG, "responseBody: $responseBody")

                            // A non-2xx status or a missing body is reported as
                            // requestNetworkError, just like a parse failure.
                            if (response.isSuccessful && responseBody != null) {

                                try {
                                    val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                                    val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                                    val result = adapter.fromJson(responseBody)

                                    if (result != null) {
                                        cont.resume(result)
                                    } else {
                                        cont.resume(ResponseModel(
                                            method = startRateCallRequest.method,
                                            id = startRateCallRequest.id,
                                            v = startRateCallRequest.version,
                                            result = null,
                                            error = EndpointError.requestNetworkError
                                        ))
                                    }
                                } catch (e: Exception) {
                                    Logger.log("${networkController.TAG}:decode", e, true)
                                    cont.resume(ResponseModel(
                                        method = startRateCallRequest.method,
                                        id = startRateCallRequest.id,
                                        v = startRateCallRequest.version,
                                        result = null,
                                        error = EndpointError.requestNetworkError
                                    ))
                                }
                            } else {
                                cont.resume(ResponseModel(
                                    method = startRateCallRequest.method,
                                    id = startRateCallRequest.id,
                                    v = startRateCallRequest.version,
                                    result = null,
                                    error = EndpointError.requestNetworkError
                                ))
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log("${networkController.TAG}:encode", e, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }
            NetworkController.RequestType.HTTP_AUTH ->{
                try {

                    // Same flow as the HTTP branch. Header and URL selection depend only on
                    // requestType.
                    startRateCallRequest.id = UUID.randomUUID().toString()

                    val requestPayload = RequestModel(
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestBody = adapter.toJson(requestPayload)

                    Logger.log(networkController.TAG, "request: $requestBody", false)


                    val headers: Headers
                    val url: String

                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(needAuth = false, addApiKey = true)
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                        url = networkController.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestBody))
                        .url(url)
                        .build()


                    val call: Call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${networkController.TAG}:onFailure", e, true)
                            cont.resume(ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                v = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestNetworkError
                            ))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val responseBody = response.body()?.string()

                            Logger.log(networkController.TAG, "responseBody: $responseBody")

                            if (response.isSuccessful && responseBody != null) {

                                try {
                                    val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                                    val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                                    val result = adapter.fromJson(responseBody)

                                    if (result != null) {
                                        cont.resume(result)
                                    } else {
                                        cont.resume(ResponseModel(
                                            method = startRateCallRequest.method,
                                            id = startRateCallRequest.id,
                                            v = startRateCallRequest.version,
                                            result = null,
                                            error = EndpointError.requestNetworkError
                                        ))
                                    }
                                } catch (e: Exception) {
                                    Logger.log("${networkController.TAG}:decode", e, true)
                                    cont.resume(ResponseModel(
                                        method = startRateCallRequest.method,
                                        id = startRateCallRequest.id,
                                        v = startRateCallRequest.version,
                                        result = null,
                                        error = EndpointError.requestNetworkError
                                    ))
                                }
                            } else {
                                cont.resume(ResponseModel(
                                    method = startRateCallRequest.method,
                                    id = startRateCallRequest.id,
                                    v = startRateCallRequest.version,
                                    result = null,
                                    error = EndpointError.requestNetworkError
                                ))
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log("${networkController.TAG}:encode", e, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {

                    // Same flow as the HTTP branch. Here the HTTP_DEFAULT check picks the default
                    // config and URL.
                    startRateCallRequest.id = UUID.randomUUID().toString()

                    val requestPayload = RequestModel(
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestBody = adapter.toJson(requestPayload)

                    Logger.log(networkController.TAG, "request: $requestBody", false)


                    val headers: Headers
                    val url: String

                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(needAuth = false, addApiKey = true)
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                        url = networkController.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestBody))
                        .url(url)
                        .build()


                    val call: Call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${networkController.TAG}:onFailure", e, true)
                            cont.resume(ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                v = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestNetworkError
                            ))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val responseBody = response.body()?.string()

                            Logger.log(networkController.TAG, "responseBody: $responseBody")

                            if (response.isSuccessful && responseBody != null) {

                                try {
                                    val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                                    val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                                    val result = adapter.fromJson(responseBody)

                                    if (result != null) {
                                        cont.resume(result)
                                    } else {
                                        cont.resume(ResponseModel(
                                            method = startRateCallRequest.method,
                                            id = startRateCallRequest.id,
                                            v = startRateCallRequest.version,
                                            result = null,
                                            error = EndpointError.requestNetworkError
                                        ))
                                    }
                                } catch (e: Exception) {
                                    Logger.log("${networkController.TAG}:decode", e, true)
                                    cont.resume(ResponseModel(
                                        method = startRateCallRequest.method,
                                        id = startRateCallRequest.id,
                                        v = startRateCallRequest.version,
                                        result = null,
                                        error = EndpointError.requestNetworkError
                                    ))
                                }
                            } else {
                                cont.resume(ResponseModel(
                                    method = startRateCallRequest.method,
                                    id = startRateCallRequest.id,
                                    v = startRateCallRequest.version,
                                    result = null,
                                    error = EndpointError.requestNetworkError
                                ))
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log("${networkController.TAG}:encode", e, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        v = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }

        }
    }

    // The dialog needs both a callQuality object in the result and a long enough call. An error
    // response has a null result, so no dialog is shown for it.
    val callQuality = endpointResponse.result?.callQuality
    // askAfter is compared in seconds against the duration in milliseconds. For example, askAfter
    // 30 needs callDuration of at least 30000, so a 65000 ms call qualifies.
    if (callQuality != null && callDuration >= callQuality.askAfter * 1000) {

        // Without a delegate activity, only a log line is written and the call is not rated.
        if (qualityDelegate?.activity != null) {
            qualityDelegate?.activity?.let {
                // let is inline, so this return leaves rateCall itself. A destroyed or finishing
                // activity also skips the error log at the end.
                if (it.isDestroyed || it.isFinishing) return

                // The dialog is built on the UI thread. The coroutine may not be running on it
                // after resuming.
                it.runOnUiThread {
                    CallQualityDialog
                        .getInstance(it)
                        .showCallQualityDialog(
                            callQuality = RateCallStruct(callQuality = callQuality, callId = callId, endpointId = endpointId, callDuration = callDuration)
                        )
                }
            }

        } else Logger.log("CallManager:rateCall", "CallManager.qualityDelegate not initialized")
    }

    // Logged whether or not the dialog was shown. A timeout, an encode failure or a network
    // failure shows up only here.
    if (endpointResponse.error != null) Logger.log("CallManager:rateCall", endpointResponse.error!!)
}

/**
 * Sends WebRTC statistics for a connected call. It does nothing without a server id, a connection
 * time or an application context.
 */
private fun CallManager.sendStats(callConfig: NexusCall) {
    if (callConfig.serverId == null || callConfig.connectedAt == null) return
    // Captured before getStats, so the asynchronous callback uses the id checked here.
    val callId = callConfig.serverId!!
    // The context is taken before getStats, so the callback never reads application itself.
    val context = application ?: return

    // getStats reports asynchronously. CallStatistics.sendStats receives the latest report
    // together with the accumulated totalStats and statsCandidates of this call.
    callConfig.peerConnection.getStats(RTCStatsCollectorCallback { report ->
        CallStatistics.sendStats(
            context,
            endpointId = callConfig.endpointId,
            lastReport = report,
            totalStats = callConfig.totalStats,
            iceStates = callConfig.statsCandidates,
            callId = callId
        )
    })
}
