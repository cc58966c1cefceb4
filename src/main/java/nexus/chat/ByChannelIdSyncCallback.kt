/*
 * Receives the HTTP reply to a GetChannel call and settles the coroutine waiting for the channel.
 * Several cases end with a requestNetworkError being logged and the continuation resumed with
 * null: a network failure, a non-2xx status, a missing body, a body that decodes to null, or any
 * decoding exception. A decoded result instead leaves the continuation to
 * RequestByChannelIdSyncLambda, run on the chat database. Decoding uses the same response type and
 * JSON adapter as ByChannelIdDecodeLambda.
 */
package nexus.chat

import nexus.chat.models.ChannelObject
import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for a GetChannel request. Each path either resumes the continuation with null or
 * hands it to RequestByChannelIdSyncLambda. A CancellableContinuation throws if it is resumed twice.
 */
class ByChannelIdSyncCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>, private val channelController: ChannelController, private val continuation: CancellableContinuation<ChannelObject?>): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        // Built locally with requestNetworkError, so the error branch below is the path that
        // resumes the waiting coroutine.
        val response: ResponseModel<GetChannel.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        response.result?.let { result ->
            channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
        }
        response.error?.let { error ->
            Logger.log(error)
            continuation.resume(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // OkHttp's string() reads the whole body and closes it, so the text is kept in
        // responseBody and read only here.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // isSuccessful covers status 200 to 299. A 404 or 500 reply skips decoding and goes to the
        // network-error branch even if it has a body.
        if(response.isSuccessful && responseBody != null) {
            try{
                val responseType = ByChannelIdResponseType().type
                val adapter: JsonAdapter<Any?> = networkController.core.json.adapter(responseType)
                // Unchecked cast under type erasure; malformed JSON or a value of another shape
                // throws and lands in the catch below.
                val getChannel = adapter.fromJson(responseBody) as ResponseModel<GetChannel.Response?>?
                if (getChannel != null) {
                    // RequestByChannelIdSyncLambda takes over the continuation and must resume it.
                    getChannel.result?.let { result ->
                        channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
                    }
                    getChannel.error?.let { error ->
                        Logger.log(error)
                        continuation.resume(null)
                    }
                }else{
                    // A null decode is reported the same way as a lost connection, with
                    // requestNetworkError rather than a decode error.
                    val response: ResponseModel<GetChannel.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    response.result?.let { result ->
                        channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
                    }
                    response.error?.let { error ->
                        Logger.log(error)
                        continuation.resume(null)
                    }
                }
            }catch (e: Exception){
                // Unlike ByChannelIdDecodeLambda, a decoding exception here is reported as
                // requestNetworkError.
                Logger.log(networkController.TAG + ":decode", e, true)
                val response: ResponseModel<GetChannel.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                response.result?.let { result ->
                    channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
                }
                response.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            }
        }else{
            // Non-2xx status or missing body: the server's reply is only visible in the log line
            // above.
            val response: ResponseModel<GetChannel.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            response.result?.let { result ->
                channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
            }
            response.error?.let { error ->
                Logger.log(error)
                continuation.resume(null)
            }
        }
    }

}
