/*
 * Resolves a channel id to a ChannelObject, first from the SQLite database passed in and otherwise
 * with a GetChannel request sent over the network controller's socket. A database hit emits and
 * completes at once. On a miss, the encoded request goes into the network controller's requests
 * map under its id, together with a 30-second timer and a callback that decodes the reply. A
 * decoded result is handed to ChannelByIdLookup, which is run on the core database with the same
 * emitter, and any error is passed to the emitter's onError. The request is sent at once only
 * while the connection state is SYNCED or CONNECTED; otherwise it stays in the map unsent.
 */
package nexus.chat

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Emits the channel stored in the database, or requests it from the server when it isn't stored yet.
 */
internal class ChannelLookupAction(private val channelId: String,
                                   private val emitter: ObservableEmitter<ChannelObject>,
                                   private val controller: ChannelController) : (SQLiteDatabase) -> Unit {

    /**
     * On a database hit this emits one channel and completes without any network call. On a miss,
     * emission and completion are left to ChannelByIdLookup or to onError from the request
     * callbacks.
     */
    override fun invoke(database: SQLiteDatabase) {
        try {
            // A null return means the channel is not stored and falls through to the network
            // request; any exception thrown by the lookup reaches the outer catch and is passed to
            // onError.
            val existingChannel = ChannelObject.findByChannelId(database, channelId)
            if (existingChannel != null) {
                // onNext comes before onComplete, because an emitter that has completed no longer
                // delivers items.
                emitter.onNext(existingChannel)
                emitter.onComplete()
                // Returning here keeps a stored channel from also triggering a server request and
                // a second emission.
                return
            }

            // The callbacks and the timer task below capture these locals; they refer to the same
            // id, controller and emitter as the constructor values.
            val id = channelId
            val channelController = controller
            val chatChannelEmitter = emitter

            // The params wrap this one id in an array, so each request asks for a single channel.
            val params = GetChannel.Params(arrayOf(id))
            val getChannelRequest = GetChannel(params)
            val networkController = channelController.core.network
            // The request type is fixed to SOCKET here, so the when below takes its else branch.
            val requestType = NetworkController.RequestType.SOCKET

            when {
                requestType != NetworkController.RequestType.SOCKET -> try {
                    getChannelRequest.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(getChannelRequest.id, getChannelRequest.version, getChannelRequest.method, getChannelRequest.params)
                    val jsonAdapter: JsonAdapter<RequestModel<GetChannel.Params>> = networkController.core.json.adapter(object : TypeToken<RequestModel<GetChannel.Params>>() {}.type)
                    val json = jsonAdapter.toJson(requestModel)
                    Logger.log(networkController.TAG, "request: " + json, false)
                    val headers: Headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        networkController.defaultConfig.getHeaders(false, true)
                    } else {
                        networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                    }
                    val httpUrl: String = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        networkController.defaultConfig.httpUrl
                    } else {
                        networkController.accountConfig.httpUrl
                    }
                    val request = Request.Builder().headers(headers).post(RequestBody.create("UTF-8".toMediaTypeOrNull(), json)).url(httpUrl).build()
                    val call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log(networkController.TAG + ":onFailure", e, true)
                            val response = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestNetworkError)
                            response.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter)) }
                            response.error?.let { chatChannelEmitter.onError(it) }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val body = response.body
                            val responseBody = body?.string()
                            Logger.log(networkController.TAG, "responseBody: $responseBody")
                            if (response.isSuccessful && responseBody != null) {
                                try {
                                    val jsonAdapter: JsonAdapter<ResponseModel<GetChannel.Response>> = networkController.core.json.adapter(object : TypeToken<ResponseModel<GetChannel.Response>>() {}.type)
                                    val data = jsonAdapter.fromJson(responseBody)
                                    if (data != null) {
                                        data.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter)) }
                                        data.error?.let { chatChannelEmitter.onError(it) }
                                    } else {
                                        val failedResponse = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestNetworkError)
                                        failedResponse.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter)) }
                                        failedResponse.error?.let { chatChannelEmitter.onError(it) }
                                    }
                                } catch (e: Exception) {
                                    Logger.log(networkController.TAG + ":decode", e, true)
                                    val failedResponse = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestNetworkError)
                                    failedResponse.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter )) }
                                    failedResponse.error?.let { chatChannelEmitter.onError(it) }
                                }
                            } else {
                                val failedResponse = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestNetworkError)
                                failedResponse.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter)) }
                                failedResponse.error?.let { chatChannelEmitter.onError(it) }
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log(networkController.TAG + ":encode", e, true)
                    val response = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestEncodeError)
                    response.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter )) }
                    response.error?.let { chatChannelEmitter.onError(it) }
                }

                else ->  try {
                    // The anonymous TypeToken subclass keeps the full generic type
                    // RequestModel<GetChannel.Params> at runtime, so the adapter can encode the
                    // nested params and not just a raw RequestModel.
                    val typeToken: Type = object : TypeToken<RequestModel<GetChannel.Params>>() {}.type
                    // The request id is taken as GetChannel already holds it. The same id keys the
                    // requests map, the timeout removal and the response model built on every
                    // error path.
                    val requestModel = RequestModel(getChannelRequest.id, getChannelRequest.version, getChannelRequest.method, getChannelRequest.params)
                    val jsonAdapter : JsonAdapter<RequestModel<GetChannel.Params>> = networkController.core.json.adapter(typeToken)
                    val encoded = jsonAdapter.toJson(requestModel)

                    // The timer is created before the WebSocketRequest because it is one of that
                    // request's arguments. Its task runs once, 30 * 1000 = 30000 ms after
                    // scheduling, on the Timer's own thread.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // A timeout is reported to the emitter as requestTimeOutError, in the
                            // same way as the other error paths.
                            val response = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestTimeOutError)
                            response.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter )) }
                            response.error?.let { chatChannelEmitter.onError(it) }
                            // Cancelling ends the Timer's background thread once the task has run,
                            // and removing the entry drops the pending request stored under this
                            // id.
                            timer.cancel()
                            networkController.requests.remove(getChannelRequest.id)
                            Log.e(networkController.TAG, "TimeOut: " + getChannelRequest.method)
                        }
                    }, 1000 * 30L) // time out after 30 seconds

                    // The request holds the id, the UTF-8 bytes of the encoded JSON, a false flag,
                    // the timer, and a callback that receives the reply text, which may be null.
                    val request = NetworkController.WebSocketRequest(
                        getChannelRequest.id,
                        ByteString.of(*encoded.toByteArray()),
                        false,
                        timer
                    ) { responseData: String? ->
                        try {
                            // This fallback is built before decoding so that a null reply and a
                            // fromJson result of null both end in requestDecodeError.
                            val failedResponse = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestDecodeError )
                            val response = if (responseData != null) {
                                val typeToken: Type = object : TypeToken<ResponseModel<GetChannel.Response>>() {}.type
                                val jsonAdapter: JsonAdapter<ResponseModel<GetChannel.Response>> = networkController.core.json.adapter(typeToken)
                                // The elvis operator turns a null decode into the prepared
                                // fallback, so response is never null below.
                                jsonAdapter.fromJson(responseData) ?: failedResponse
                            } else failedResponse

                            // A result hands the decode onward to ChannelByIdLookup, run through
                            // the core database with the original id and emitter. If the model
                            // carries both a result and an error, both branches run.
                            response.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter )) }
                            // On the network path this action never completes the emitter itself.
                            // The emitter is passed on to ChannelByIdLookup along with the
                            // result.
                            response.error?.let { chatChannelEmitter.onError(it) }
                        } catch (e: Exception) {
                            // This catch receives exceptions from the adapter and from scheduling
                            // ChannelByIdLookup, logs the message, or the exception text when the
                            // message is null, and reports requestDecodeError.
                            Logger.log(networkController.TAG, e.message ?: e.toString() , getChannelRequest.method,  getChannelRequest.method != PostEndpointErrors.method) // Ignore logging responses from PostEndpointErrors endpoint
                            val response = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestDecodeError)
                            response.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter )) }
                            response.error?.let { chatChannelEmitter.onError(it) }
                        }
                    }

                    // The entry is stored before the state check, so the request is registered
                    // whether or not it is sent now.
                    networkController.requests[getChannelRequest.id] = request
                    // Only these two connection states send at once; in any other state the
                    // request is kept with sent left as it was built.
                    if (networkController.currentState == NetworkController.ConnectionState.SYNCED || networkController.currentState == NetworkController.ConnectionState.CONNECTED) {
                        networkController.socket.sendRequest(request.byteString)
                        // sent is set only after sendRequest returns, so an exception from the
                        // socket skips the flag and goes to the catch below. Storing the same
                        // object again under the same key leaves the map as it was.
                        request.sent = true
                        networkController.requests[getChannelRequest.id] = request
                        Logger.log(networkController.TAG, "sendRequest: $encoded", false, Logger.LogType.Debug)
                    } else { // Not connected: the request stays queued in requests unsent
                        networkController.requests[getChannelRequest.id] = request
                    }
                } catch (e2: Exception) {
                    // Failures while encoding, creating the timer or the request, or sending on
                    // the socket all end here and are reported as requestEncodeError.
                    Logger.log(networkController.TAG, e2.message ?: e2.toString(), getChannelRequest.method, true)
                    val response = ResponseModel<GetChannel.Response>(getChannelRequest.method, getChannelRequest.id, getChannelRequest.version, error = EndpointError.requestEncodeError)
                    response.result?.let { channelController.core.database.run(ChannelByIdLookup(channelController, it, id, chatChannelEmitter)) }
                    response.error?.let { chatChannelEmitter.onError(it) }
                }
            }
        } catch (e: Exception) {
            // This catch only sees exceptions thrown while invoke runs, such as one from the
            // database lookup. Exceptions thrown later in the timer task or in the socket callback
            // are not caught here.
            emitter.onError(e)
        }
    }
}
