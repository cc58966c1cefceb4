/*
 * Creates a private direct-message channel with the contact given by country code and phone
 * number, and completes the suspended caller through the continuation obs. Invoked with an open
 * database, CreateDmAction builds a CreateChannel request, serializes it and registers it in the
 * network controller's pending-request map under its id. It sends the request over the socket only
 * when the connection is CONNECTED or SYNCED. The reply, matched by id, is decoded, its channel is
 * saved via saveChannels and obs resumes with it; a 30-second timer, a decode failure or an encode
 * failure resumes obs with an EndpointError instead. The HTTP branch posts the request through
 * OkHttp and leaves completion to CreateDMHttpCallback.
 */
package nexus.chat

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.util.Log
import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.core.controllers.NetworkController
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.ByteString.Companion.encodeUtf8

/**
 * Acts as a function of the database, so a caller runs it with a SQLiteDatabase; db is captured by
 * the timeout task and the reply callback, which use it later to save the created channel.
 */
internal class CreateDmAction(
    private val countryCode: String,
    private val phoneNumber: String,
    private val controller: ChannelController,
    private val obs: CancellableContinuation<ChannelObject?>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // The recipient is named only by countryCode and phoneNumber; recipients stays empty,
        // channelType is "DM" and visibility is "private".
        val request = CreateChannel(
            CreateChannel.Params(
                countryCode = countryCode,
                phoneNumber = phoneNumber,
                channelType = "DM",
                nsfw = true,
                recipients = emptyArray(),
                visibility = "private"
            )
        )

        // The network controller is reached through the channel controller's core, and its
        // requests map, connection state and socket are used below.
        val networkController = controller.core.network
        // Direct messages are always created over the socket
        val requestType = NetworkController.RequestType.SOCKET
        // Seconds; the timer below is scheduled at 1000 * 30 = 30000 ms.
        val timeOut = 30L
        when (requestType) {
            NetworkController.RequestType.SOCKET -> {
                val timer = Timer()
                try {

                    // The id copied here is the key under which the request is stored in
                    // networkController.requests, so the reply can be matched back to this
                    // callback and the timeout can remove the right entry.
                    val requestModel =
                        RequestModel(
                            id = request.id,
                            version = request.version,
                            method = request.method,
                            params = request.params
                        )

                    // The request model is serialized through the adapter for
                    // CreateDMSocketRequestType's type, so the generic params type is kept.
                    val token = networkController.core.json.adapter<RequestModel<CreateChannel.Params>>(CreateDMSocketRequestType().type)
                    val requestString = token.toJson(requestModel)

                    // Armed before the request is registered or sent, so a reply that never
                    // arrives, including one for a request held back while disconnected, still
                    // completes obs after 30 seconds.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // Built with requestTimeOutError and no result, in the same shape as a
                            // server reply, so the same result and error branches complete obs.
                            val errorResponse: ResponseModel<CreateChannel.Response> =
                                ResponseModel(
                                    method = request.method,
                                    id = request.id,
                                    version = request.version,
                                    error = EndpointError.requestTimeOutError
                                )

                            errorResponse.result?.let {
                                obs.resume(
                                    controller.saveChannels(
                                        db = db,
                                        channels = arrayOf(it),
                                        sync = true,
                                        notify = true
                                    ).firstOrNull()
                                )
                            }
                            // The timeout response carries only requestTimeOutError, so this
                            // branch logs it and resumes obs with it as an exception.
                            errorResponse.error?.let {
                                Logger.log(it)
                                obs.resumeWithException(it)
                            }
                            // Cancels the timer thread and removes the pending entry stored under
                            // request.id, so the map does not keep a request that has already been
                            // completed.
                            timer.cancel()
                            networkController.requests.remove(request.id)
                            Log.e(networkController.TAG, "TimeOut: ${request.method}")
                        }
                    }, 1000 * timeOut)

                    // Bundles the UTF-8 bytes of the JSON, a sent flag starting at false and the
                    // timer with the callback that runs on a reply; json may be null, which is
                    // treated as a decode failure.
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        id = request.id,
                        byteString = requestString.encodeUtf8(),
                        sent = false,
                        timeOut = timer
                    ) { json ->
                        try {
                            val errorResponse: ResponseModel<CreateChannel.Response> =
                                ResponseModel(
                                    method = request.method,
                                    id = request.id,
                                    version = request.version,
                                    error = EndpointError.requestDecodeError
                                )

                            // An anonymous TypeToken subclass records
                            // ResponseModel<CreateChannel.Response> with its generic argument, so
                            // the adapter can build the nested Response.
                            val responseToken =
                                object : TypeToken<ResponseModel<CreateChannel.Response>>() {}

                            val responseModel =
                                json?.let {
                                    networkController.core.json.adapter<ResponseModel<CreateChannel.Response>>(
                                        responseToken.type
                                    ).fromJson(it)
                                } ?: errorResponse

                            // A response may carry a result, an error or both; a result takes
                            // precedence over an error.
                            responseModel.result?.let {
                                // saveChannels stores the returned channel with sync and notify
                                // set, and obs resumes with the first element it returns, or with
                                // null if it returns none.
                                obs.resume(
                                    controller.saveChannels(
                                        db = db,
                                        channels = arrayOf(it),
                                        sync = true,
                                        notify = true
                                    ).firstOrNull()
                                )
                            }
                            if (responseModel.result == null) responseModel.error?.let {
                                Logger.log(it)
                                obs.resumeWithException(it)
                            }
                        } catch (ex: Exception) {
                            // A malformed reply lands here; the last argument is false only when
                            // this request's method equals PostEndpointErrors.method.
                            Logger.log(
                                networkController.TAG,
                                ex.message ?: ex.toString(),
                                request.method,
                                request.method != PostEndpointErrors.method
                            )

                            // Decode failures are reported as requestDecodeError, the same error
                            // used when the reply carries no JSON.
                            val errorResponse: ResponseModel<CreateChannel.Response> =
                                ResponseModel(
                                    method = request.method,
                                    id = request.id,
                                    version = request.version,
                                    error = EndpointError.requestDecodeError
                                )

                            errorResponse.result?.let {
                                obs.resume(
                                    controller.saveChannels(
                                        db = db,
                                        channels = arrayOf(it),
                                        sync = true,
                                        notify = true
                                    ).firstOrNull()
                                )
                            }
                            // Only the error part applies here, so obs is resumed with
                            // requestDecodeError as an exception.
                            errorResponse.error?.let {
                                Logger.log(it)
                                obs.resumeWithException(it)
                            }
                        }
                    }

                    // Registered before the connection check, so the entry exists under request.id
                    // in both branches below, with sent false until the socket send has been made.
                    networkController.requests[request.id] = webSocketRequest

                    // While the state is neither SYNCED nor CONNECTED, the request stays in the
                    // map unsent; only those two states send immediately.
                    if (networkController.currentState != NetworkController.ConnectionState.SYNCED && networkController.currentState != NetworkController.ConnectionState.CONNECTED)
                        networkController.requests[request.id] = webSocketRequest
                    else {
                        // sent is set only after sendRequest returns; if sendRequest throws, the
                        // outer catch removes the entry and cancels the timer.
                        networkController.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        networkController.requests[request.id] =
                            webSocketRequest
                        Logger.log(
                            networkController.TAG,
                            "sendRequest: $requestString",
                            false,
                            Logger.LogType.Debug
                        )
                    }
                } catch (ex: Exception) {
                    // Any failure while serializing, scheduling or sending lands here.
                    Logger.log(networkController.TAG, ex.message ?: ex.toString(), request.method, true)
                    // The timer is cancelled here so the timeout task cannot later resume obs a
                    // second time after the encode error below.
                    timer.cancel()
                    networkController.requests.remove(request.id)

                    // This response has a null result and requestEncodeError as its error, so obs
                    // fails with requestEncodeError through the error branch below.
                    val errorResponse: ResponseModel<CreateChannel.Response> =
                        ResponseModel(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            result = null,
                            error = EndpointError.requestEncodeError
                        )

                    errorResponse.result?.let {
                        obs.resume(
                            controller.saveChannels(
                                db = db,
                                channels = arrayOf(it),
                                sync = true,
                                notify = true
                            ).firstOrNull()
                        )
                    }
                    errorResponse.error?.let {
                        Logger.log(it)
                        obs.resumeWithException(it)
                    }
                }
            }

            // The three HTTP request types share one path and differ only in which config supplies
            // the headers and URL.
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // A fresh random UUID replaces the request id before it is copied into the
                    // model.
                    request.id = UUID.randomUUID().toString()
                    val requestModel =
                        RequestModel(
                            id = request.id,
                            version = request.version,
                            method = request.method,
                            params = request.params
                        )

                    val token = networkController.core.json.adapter<RequestModel<CreateChannel.Params>>(CreateDMHttpRequestType().type)
                    val requestString = token.toJson(requestModel)
                    Logger.log(networkController.TAG, "request: $requestString", false)

                    val headers: Headers
                    val url: String

                    // HTTP_DEFAULT uses defaultConfig with auth off; HTTP and HTTP_AUTH use
                    // accountConfig, with auth on only for HTTP_AUTH and with the default config's
                    // API key passed along.
                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(
                            auth = false,
                            jsonContent = true
                        )
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(
                            auth = requestType == NetworkController.RequestType.HTTP_AUTH,
                            jsonContent = true,
                            defaultApiKey = networkController.defaultConfig.apiKey
                        )
                        url = networkController.accountConfig.httpUrl
                    }

                    val okRequest = okhttp3.Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), requestString))
                        .url(url)
                        .build()

                    // The call is asynchronous; CreateDMHttpCallback receives obs and db and completes
                    // the continuation.
                    networkController.apiClient.newCall(okRequest)
                        .enqueue(
                            CreateDMHttpCallback(
                                networkController = networkController,
                                request = request,
                                obs = obs,
                                channelController = controller,
                                database = db
                            )
                        )
                } catch (ex: Exception) {
                    // Encoding and request-building failures are logged under the TAG with an
                    // ":encode" suffix and end obs with requestEncodeError.
                    Logger.log(networkController.TAG + ":encode", ex, true)

                    val errorResponse: ResponseModel<CreateChannel.Response> =
                        ResponseModel(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestEncodeError
                        )

                    errorResponse.result?.let {
                        obs.resume(
                            controller.saveChannels(
                                db = db,
                                channels = arrayOf(it),
                                sync = true,
                                notify = true
                            ).firstOrNull()
                        )
                    }
                    errorResponse.error?.let {
                        Logger.log(it)
                        obs.resumeWithException(it)
                    }
                }
            }
        }
    }
}
