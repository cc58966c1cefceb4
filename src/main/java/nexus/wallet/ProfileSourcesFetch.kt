/*
 * Loads the current account's profile sources and reports them through an RxJava emitter, either
 * by emitting the source array and completing or by signalling an error. It is invoked with an
 * open SQLite database and first answers from the stored ProfileObject when that profile has a
 * non-empty source list. Otherwise it sends a ProfileGet request through the core network
 * controller. The socket path registers the request in the controller's shared requests map and
 * arms a time-out timer. Every success, failure or time-out on either transport goes into one
 * response callback, which drives the emitter, and any exception escaping the setup becomes
 * onError.
 */
package nexus.wallet

import android.util.Log

import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.text.Charsets

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.models.ProfileObject
import nexus.core.methods.system.PostEndpointErrors

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.ByteString

/**
 * Acts as a function value over the database, so it can be passed wherever a (SQLiteDatabase) ->
 * Unit block is expected; the wrapped emitter receives the sources as a string array.
 */
internal class ProfileSourcesFetch(
        private val obs: ObservableEmitter<Array<String>>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        try {
            // The !! throws when there is no current account; the outer catch turns that into
            // onError on the emitter.
            val account = NCPCore.instance.currentAccount!!

            val profile = ProfileObject.findBy(db, account.accountId)

            // A stored profile with at least one source skips the network entirely; a missing
            // profile or an empty source array falls through to a fresh request.
            if (profile != null && profile.sources.isNotEmpty()) {
                obs.onNext(profile.sources)
                obs.onComplete()

                return
            }

            val controller = NCPCore.instance.network
            val request = ProfileGet(ProfileGet.Params())
            val type = NetworkController.RequestType.SOCKET
            // Time-out in seconds; the timer multiplies it by 1000, so 30 gives a 30000 ms delay.
            val timeOut = 30L

            // Single sink for every outcome: a non-null result emits its sources and completes,
            // and a non-null error is logged and forwarded as onError.
            val responseCallback: (ResponseModel<ProfileGet.Response>) -> Unit = { response ->
                val result = response.result
                if (result != null) {
                    obs.onNext(result.sources)
                    obs.onComplete()
                }
                val error = response.error
                if (error != null) {
                    Logger.log(error)
                    obs.onError(error)
                }
            }

            when (type) {
                NetworkController.RequestType.SOCKET -> {
                    // Answers with a time-out error if no reply arrives in time
                    val timer = Timer()
                    try {
                        // The request is wrapped in the id/version/method/params envelope and
                        // serialized with an adapter built from the TypeToken's full generic Type,
                        // so the Params argument is not lost to erasure.
                        val requestModel = RequestModel(request.id, request.version, request.method, request.params)
                        val requestEncoded = controller.core.json
                                .adapter<RequestModel<ProfileGet.Params>>(getRequestType().type)
                                .toJson(requestModel)

                        // If the timer fires, the caller gets a synthetic time-out response, the
                        // timer thread is stopped and the request is dropped from the controller's
                        // requests map.
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                responseCallback(ResponseModel(
                                        request.method,
                                        request.id,
                                        request.version,
                                        null,
                                        EndpointError.requestTimeOutError
                                ))
                                timer.cancel()
                                controller.requests.remove(request.id)
                                Log.e(controller.TAG, "TimeOut: " + request.method)
                            }
                        }, 1000 * timeOut)

                        // The encoded JSON becomes UTF-8 bytes for the socket frame, the timer
                        // travels with the request, and the trailing lambda handles the raw reply
                        // string.
                        val webSocketRequest = NetworkController.WebSocketRequest(
                                request.id,
                                ByteString.of(*requestEncoded.toByteArray(Charsets.UTF_8)),
                                false,
                                timer
                        ) { responseData: String? ->
                            try {
                                // Built up front so that a missing reply and a reply that decodes
                                // to null both map to the same decode-error response.
                                val decodeError = ResponseModel<ProfileGet.Response>(
                                        request.method,
                                        request.id,
                                        request.version,
                                        null,
                                        EndpointError.requestDecodeError
                                )

                                if (responseData != null) {
                                    val decoded = controller.core.json
                                            .adapter<ResponseModel<ProfileGet.Response>>(getResponseType().type)
                                            .fromJson(responseData)

                                    responseCallback(decoded ?: decodeError)
                                } else {
                                    responseCallback(decodeError)
                                }
                            } catch (ex: Exception) {
                                // The last argument is false only when this request's method
                                // equals the error-posting endpoint's method.
                                Logger.log(
                                        controller.TAG,
                                        ex.message ?: ex.toString(),
                                        request.method,
                                        request.method != PostEndpointErrors.method
                                )

                                responseCallback(ResponseModel(
                                        request.method,
                                        request.id,
                                        request.version,
                                        null,
                                        EndpointError.requestDecodeError
                                ))
                            }
                        }

                        // Registered before the connection check, so a request made while not
                        // connected is still held by the controller; the later stores reuse the
                        // same id, leaving one entry per request.
                        controller.requests[request.id] = webSocketRequest

                        // Not connected yet: the request stays queued until the socket is up
                        if (controller.currentState != NetworkController.ConnectionState.SYNCED
                                && controller.currentState != NetworkController.ConnectionState.CONNECTED) {
                            controller.requests[request.id] = webSocketRequest

                            // Returning here leaves the timer armed, so a queued request still
                            // times out after 30 s if it gets no reply.
                            return
                        }

                        // This point is reached only in the SYNCED or CONNECTED state. sent is set
                        // only after sendRequest returns, so an exception while sending leaves it
                        // unset and goes to the catch below.
                        controller.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        controller.requests[request.id] = webSocketRequest

                        Logger.log(controller.TAG, "sendRequest: $requestEncoded", false, Logger.LogType.Debug)
                    } catch (e: Exception) {
                        // Cancelling the timer stops it from later delivering a second, time-out
                        // response after the encode error reported here, and removing the entry
                        // takes the request out of the map.
                        timer.cancel()
                        controller.requests.remove(request.id)
                        Logger.log(controller.TAG, e.message ?: e.toString(), request.method, true)

                        responseCallback(ResponseModel(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestEncodeError
                        ))
                    }
                }
                else -> {
                    try {
                        // The HTTP path gives the request a fresh random UUID, replacing whatever
                        // id it carried.
                        request.id = UUID.randomUUID().toString()

                        val requestModel = RequestModel(request.id, request.version, request.method, request.params)
                        val requestEncoded = controller.core.json
                                .adapter<RequestModel<ProfileGet.Params>>(getRequestType().type)
                                .toJson(requestModel)

                        Logger.log(controller.TAG, "request: $requestEncoded", false)

                        val headers: Headers
                        val url: String
                        // HTTP_DEFAULT takes headers and URL from the default config; other HTTP
                        // types use the account config, with the first header flag true only for
                        // HTTP_AUTH and the default API key passed along.
                        if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                            headers = controller.defaultConfig.getHeaders(false, true)
                            url = controller.defaultConfig.httpUrl
                        } else {
                            headers = controller.accountConfig.getHeaders(
                                    type == NetworkController.RequestType.HTTP_AUTH,
                                    true,
                                    controller.defaultConfig.apiKey
                            )
                            url = controller.accountConfig.httpUrl
                        }

                        controller.apiClient
                                .newCall(Request.Builder()
                                        .headers(headers)
                                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestEncoded))
                                        .url(url)
                                        .build())
                                .enqueue(object : Callback {
                                    // Transport-level failures reported by the HTTP client become
                                    // a network-error response.
                                    override fun onFailure(call: Call, e: IOException) {
                                        Logger.log(controller.TAG + ":onFailure", e, true)

                                        responseCallback(ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                null,
                                                EndpointError.requestNetworkError
                                        ))
                                    }

                                    override fun onResponse(call: Call, response: Response) {
                                        // The body is read once into a string, which is then both
                                        // logged and decoded.
                                        val bodyString = response.body?.string()

                                        Logger.log(controller.TAG, "responseBody: $bodyString")

                                        // A non-successful status, an absent body, a body that
                                        // decodes to null, or a decode exception all collapse into
                                        // the same network-error response.
                                        if (response.isSuccessful && bodyString != null) {
                                            try {
                                                val decoded = controller.core.json
                                                        .adapter<ResponseModel<ProfileGet.Response>>(getResponseType().type)
                                                        .fromJson(bodyString)

                                                responseCallback(decoded ?: ResponseModel(
                                                        request.method,
                                                        request.id,
                                                        request.version,
                                                        null,
                                                        EndpointError.requestNetworkError
                                                ))
                                            } catch (ex: Exception) {
                                                Logger.log(controller.TAG + ":decode", ex, true)

                                                responseCallback(ResponseModel(
                                                        request.method,
                                                        request.id,
                                                        request.version,
                                                        null,
                                                        EndpointError.requestNetworkError
                                                ))
                                            }
                                        } else {
                                            responseCallback(ResponseModel(
                                                    request.method,
                                                    request.id,
                                                    request.version,
                                                    null,
                                                    EndpointError.requestNetworkError
                                            ))
                                        }
                                    }
                                })
                    } catch (e: Exception) {
                        // Failures before the call is enqueued, such as serialization or request
                        // building, surface as an encode error rather than a network error.
                        Logger.log(controller.TAG + ":encode", e, true)

                        responseCallback(ResponseModel(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestEncodeError
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures outside the per-request handlers, such as a missing account or a
            // failed profile lookup, and ends the stream with that exception.
            Logger.log("WalletController:profileGetSources", e)

            obs.onError(e)
        }
    }

    /**
     * These anonymous TypeToken subclasses capture the full parameterized types, and their type
     * property is passed to the JSON adapters above.
     */
    class getResponseType : TypeToken<ResponseModel<ProfileGet.Response>>()
    class getRequestType : TypeToken<RequestModel<ProfileGet.Params>>()
}
