/*
 * Turns a raw GetChannel reply string into a ResponseModel and settles the waiting coroutine from
 * it. A decoded result is passed to RequestByChannelIdSyncLambda on the chat database, which then
 * owns the continuation. A decoded error, a null string or any decoding exception ends with the
 * error logged and the continuation resumed with null.
 */
package nexus.chat

import nexus.chat.models.ChannelObject
import com.squareup.moshi.JsonAdapter

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Decodes a raw GetChannel reply. A result is saved through RequestByChannelIdSyncLambda; otherwise the
 * continuation is resumed with null.
 */
class ByChannelIdDecodeLambda(private val request: EndpointRequestType<*, *>, private val networkController: NetworkController, private val channelController: ChannelController, private val continuation: CancellableContinuation<ChannelObject?>): (String?) -> Unit{
    override fun invoke(responseData: String?) {
        try {
            // Fallback used when nothing can be decoded: it carries requestDecodeError, so
            // reaching the checks below with it resumes the continuation with null.
            var response: ResponseModel<GetChannel.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            if(responseData != null){
                // ByChannelIdResponseType keeps the generic arguments of
                // ResponseModel<GetChannel.Response?> at runtime, so the adapter knows which class
                // to build for result.
                val responseType = ByChannelIdResponseType().type
                val adapter: JsonAdapter<Any?> = networkController.core.json.adapter(responseType)
                // The cast is unchecked because of type erasure; a value that is not a
                // ResponseModel throws here and is handled by the catch block.
                val getChannel = adapter.fromJson(responseData) as ResponseModel<GetChannel.Response?>?
                if (getChannel != null) {
                    response = getChannel
                }
                response.result?.let { result ->
                    channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
                }
                response.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            }else{
                response.result?.let { result ->
                    channelController.core.database.run(RequestByChannelIdSyncLambda(channelController, result, continuation))
                }
                response.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            }
        }catch (e: Exception){
            // The final flag is false only when the failing request is PostEndpointErrors itself.
            Logger.log(networkController.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            val response: ResponseModel<GetChannel.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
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
