/*
 * Sends a batch of exporter-write events to the backend as one ExporterWrite request and only logs
 * how it turned out. invoke wraps the events in a request and serializes it as a RequestModel.
 * Because requestType is fixed to HTTP, it takes the HTTP branch: it picks headers and a URL from
 * the network controller's configs and enqueues an OkHttp POST whose callback decodes a
 * ResponseModel. The SOCKET branch would instead register a WebSocketRequest in network.requests,
 * guarded by a timeout timer. Every failure path builds an error ResponseModel and passes its
 * error to Logger, and invoke returns nothing to its caller.
 */
package nexus.core.controllers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.util.Log
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.ExporterWrite
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Holds the events to send and the controller whose core.network supplies the JSON adapters,
 * configs, HTTP client, socket and pending-request map.
 */
internal class ExporterWriteSender(
    val events: Array<ExporterWrite.Event>,
    val controller: SystemController
) {

    /**
     * Returns once the request is encoded and handed off, without waiting for a reply; responses
     * are handled later, in OkHttp's callback or the socket completion.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {

        val req: EndpointRequestType<ExporterWrite.Params, ExporterWrite.Response> = ExporterWrite(ExporterWrite.Params(this.events))

        val network = this.controller.core.network
        val requestType = NetworkController.RequestType.HTTP
        // Timeout in seconds, converted to milliseconds when scheduled: 30 × 1000 = 30 000 ms.
        val timeOut = 30L

        when(requestType){
            NetworkController.RequestType.SOCKET -> {

                var encodedSocket = ""

                //encode
                try {
                    val rReq = RequestModel(req.id, req.version, req.method, req.params)
                    // The anonymous TypeToken subclass keeps the full generic type at runtime, so
                    // the adapter knows the nested Params type despite erasure.
                    val t: Type = object : TypeToken<RequestModel<ExporterWrite.Params?>?>() {}.type
                    val jsonCompanion = network.core.json.adapter<RequestModel<ExporterWrite.Params>>(t)
                    encodedSocket = jsonCompanion.toJson(rReq)

                    // fails the request when no response arrives in time
                    val timer = Timer()
                    // Fires once after 30 000 ms. It logs a requestTimeOutError, stops the timer
                    // thread and removes the entry stored under req.id from network.requests.
                    timer.schedule(object : TimerTask() {
                        override fun run() {

                            val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestTimeOutError)
                            err.result?.let { }
                            err.error?.let { Logger.log(it) }

                            timer.cancel()
                            network.requests.remove(req.id)
                            Log.e(network.TAG, "TimeOut: ${req.method}")

                            return
                        }
                    }, timeOut * 1000)

                    // Bundles the encoded bytes, a sent flag and the timer, keyed by req.id. The
                    // completion receives the raw response string, or null.
                    val ws = NetworkController.WebSocketRequest(
                        id = req.id,
                        byteString = ByteString.of(*encodedSocket.toByteArray()),
                        sent = false,
                        timeOut = timer,
                        completion = { response ->

                            try {
                                val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestDecodeError)
                                var message: ResponseModel<ExporterWrite.Response>? = null
                                if(response != null) {
                                    val t: Type = object : TypeToken<ResponseModel<ExporterWrite.Response?>?>(){}.type
                                    val jsonCompanion = network.core.json.adapter<ResponseModel<ExporterWrite.Response>>(t)
                                    message = jsonCompanion.fromJson(response)
                                }
                                // Both a null response and a null decode fall back to
                                // requestDecodeError, so some error is always logged when nothing
                                // was decoded.
                                val finalMessage = message ?: err

                                finalMessage.result?.let {

                                }
                                finalMessage.error?.let { Logger.log(it) }
                            }catch (ex: Exception){
                                Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, req.method != PostEndpointErrors.method)
                                val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestDecodeError)
                                err.result?.let { }
                                err.error?.let { Logger.log(it) }
                            }
                        }
                    )

                    // Stored before the connection check, so the request is registered whether it
                    // is sent now or left pending.
                    network.requests[req.id] = ws
                    // kept queued until the socket is connected
                    if(network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                        network.requests[req.id] = ws
                        return
                    }

                    network.socket.sendRequest(ws.byteString)
                    // Marked sent only after sendRequest returns without throwing. It is stored
                    // again under the same id.
                    ws.sent = true
                    network.requests[req.id] = ws
                    Logger.log(network.TAG, "sendRequest: ${encodedSocket}", false, Logger.LogType.Debug)
                }catch (ex: Exception){
                    // Reached by any exception in encoding, timer setup or sending. It logs
                    // requestEncodeError even when the failure happened during the send.
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
                    val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    err.result?.let {  }
                    err.error?.let { Logger.log(it) }
                    return
                }

            }
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT,
            NetworkController.RequestType.HTTP -> {

                //encode
                try {
                    // A fresh UUID replaces req.id before encoding, so the body and every error
                    // ResponseModel built in the callbacks carry the same id for this call.
                    req.id = UUID.randomUUID().toString()
                    val rReq = RequestModel(req.id, req.version, req.method, req.params)
                    val t: Type = object : TypeToken<RequestModel<ExporterWrite.Params?>?>(){}.type
                    val jsonCompanion = network.core.json.adapter<RequestModel<ExporterWrite.Params>>(t)
                    val encoded = jsonCompanion.toJson(rReq)

                    Logger.log(network.TAG, "request: ${encoded}", false)

                    var forceAuth = false
                    // Header choice: HTTP_DEFAULT uses defaultConfig headers; HTTP_AUTH uses
                    // accountConfig with forceAuth = true; HTTP uses accountConfig with forceAuth
                    // = false. With the current constant HTTP, the result is account headers
                    // without forced auth, plus defaultConfig.apiKey.
                    val headers = when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            forceAuth = false
                            network.defaultConfig.getHeaders(false, true)
                        }
                        else -> {
                            forceAuth = when (requestType) {
                                NetworkController.RequestType.HTTP_AUTH -> {
                                    true
                                }
                                else -> {
                                    false
                                }
                            }
                            network.accountConfig.getHeaders(forceAuth, true, network.defaultConfig.apiKey)
                        }
                    }
                    // Only HTTP_DEFAULT posts to defaultConfig.httpUrl; HTTP and HTTP_AUTH post to
                    // accountConfig.httpUrl.
                    val baseURL = when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            network.defaultConfig.httpUrl
                        }
                        else -> {
                            network.accountConfig.httpUrl
                        }
                    }

                    val newCall = network.apiClient.newCall(
                        Request.Builder()
                            .headers(headers)
                            .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                            .url(baseURL).build()
                    )
                    // enqueue is asynchronous; OkHttp runs onFailure or onResponse later on its
                    // dispatcher thread, after invoke has returned.
                    newCall.enqueue(object : Callback {
                        // Called for transport-level IOExceptions such as connection or timeout
                        // failures, and logged as requestNetworkError.
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${network.TAG}:onFailure", e, true)

                            val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestNetworkError)
                            err.result?.let {  }
                            err.error?.let { Logger.log(it) }

                            return
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // string() reads the whole body and closes it, so responseValue is the
                            // only copy available to the checks below.
                            val responseValue = response.body?.string()

                            Logger.log(network.TAG, "responseBody: ${responseValue}")
                            // A non-2xx status, a missing body, a null decode and a decode
                            // exception all map to requestNetworkError. Only a successfully
                            // decoded message logs its own error field.
                            if (response.isSuccessful && responseValue != null) {

                                try {
                                    val t: Type = object : TypeToken<ResponseModel<ExporterWrite.Response?>?>(){}.type
                                    val jsonCompanion = network.core.json.adapter<ResponseModel<ExporterWrite.Response>>(t)
                                    // The decode uses the same TypeToken technique as the request,
                                    // with the nested Response type as the result payload.
                                    var message = jsonCompanion.fromJson(responseValue)
                                    if(message != null) {

                                        message.result?.let {


                                        }
                                        message.error?.let { Logger.log(it) }

                                        return

                                    }else {

                                        val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestNetworkError)
                                        err.result?.let {  }
                                        err.error?.let { Logger.log(it) }

                                        return

                                    }

                                }catch (ex: Exception){
                                    Logger.log("${network.TAG}:decode", ex, true)

                                    val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestNetworkError)
                                    err.result?.let {  }
                                    err.error?.let { Logger.log(it) }

                                    return

                                }

                            }else {

                                val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestNetworkError)
                                err.result?.let {  }
                                err.error?.let { Logger.log(it) }

                                return

                            }

                        }
                    })

                }catch (ex: Exception){
                    // Covers failures in serialization, header building, request building and
                    // enqueue, all reported as requestEncodeError.
                    Logger.log("${network.TAG}:encode", ex, true)
                    val err = ResponseModel<ExporterWrite.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    err.result?.let {  }
                    err.error?.let { Logger.log(it) }
                    return
                }

            }
        }
    }

}
