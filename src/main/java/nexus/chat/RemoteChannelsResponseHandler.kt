/*
 * Resumes a suspended request for a list of PublicChannel from a response body passed in as a
 * string. The body is decoded as ResponseModel<GetChannel.Response>. A result resumes the
 * continuation with its channels, and an endpoint error resumes it with its throwable and is
 * logged. A null body, a null decode result and any thrown exception fall back to a
 * requestDecodeError model, which is handled the same way.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import com.google.gson.reflect.TypeToken
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class RemoteChannelsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<List<PublicChannel>>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This model is built up front for the fallback branch. The catch block rebuilds it
            // because this val is not visible there.
            val error = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            responseData?.let {
                // The anonymous TypeToken subclass preserves the generic argument for the adapter
                // lookup.
                val resType = object : TypeToken<ResponseModel<GetChannel.Response>>() {}.type
                val adapter = controller.core.json.adapter<ResponseModel<GetChannel.Response>>(resType)
                // There is no takeIf filter here. A decoded model with neither result nor error
                // therefore resumes nothing, and the continuation stays suspended.
                adapter.fromJson(it)
            }
                ?.also { response ->
                    response.result?.let { result ->
                        continuation.resumeWith(Result.success(result.channels.toList()))
                    }
                    response.error?.let { error ->
                        continuation.resumeWith(Result.failure(error.throwable))
                        Logger.log(error)
                    }
                }
                // No body or nothing decoded: report the decode error
                ?: run {
                    error.result?.let { result ->
                        continuation.resumeWith(Result.success(result.channels.toList()))
                    }
                    error.error?.let { error ->
                        continuation.resumeWith(Result.failure(error.throwable))
                        Logger.log(error)
                    }
                }
        } catch (exception: Exception) {
            // The final argument is false only for the PostEndpointErrors method.
            Logger.log(
                controller.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val error = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            error.result?.let { result ->
                continuation.resumeWith(Result.success(result.channels.toList()))
            }
            error.error?.let { error ->
                continuation.resumeWith(Result.failure(error.throwable))
                Logger.log(error)
            }
        }
    }
}
