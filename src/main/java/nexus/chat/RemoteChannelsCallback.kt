/*
 * Completes a suspended request for a list of PublicChannel from an OkHttp call. onFailure handles
 * transport errors. onResponse reads the body, rejects non-2xx statuses and null bodies, and
 * decodes the JSON as ResponseModel<GetChannel.Response>. It then resumes the continuation with
 * the channels of a result or with the throwable of an endpoint error. Every failure path builds a
 * requestNetworkError model and sends it through the same result and error checks, so decode
 * failures also reach the caller as network errors.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlin.Result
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

class RemoteChannelsCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<List<PublicChannel>>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // An IOException here means no HTTP response arrived, for example because the connection
        // was refused or the call was cancelled.
        Logger.log(controller.TAG + ":onFailure", e, true)
        val error = ResponseModel<GetChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // The error model goes through the same result and error checks as a decoded response.
        // toList() supplies the List type the continuation expects.
        error.result?.let { response ->
            continuation.resumeWith(Result.success(response.channels.toList()))
        }
        error.error?.let { error ->
            continuation.resumeWith(Result.failure(error.throwable))
            Logger.log(error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // OkHttp lets a body be read only once. string() pulls the whole body into memory, and the
        // full text is then logged.
        val data: String? = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $data")
        // isSuccessful covers codes 200 to 299. A 404 that carries a JSON error body is therefore
        // never decoded and fails here as a network error.
        if (response.isSuccessful.not() || data == null) {
            val error = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            error.result?.let { response ->
                continuation.resumeWith(Result.success(response.channels.toList()))
            }
            error.error?.let { error ->
                continuation.resumeWith(Result.failure(error.throwable))
                Logger.log(error)
            }
            return
        }
        try {
            data
                ?.let {
                    val resType = object : TypeToken<ResponseModel<GetChannel.Response>>() {}.type
                    val adapter = controller.core.json.adapter<ResponseModel<GetChannel.Response>>(resType)
                    // The takeIf after this rejects a decoded model with neither result nor error.
                    // Such a model falls to the network-error branch instead of leaving the
                    // continuation unresumed.
                    adapter.fromJson(it)
                }
                ?.takeIf { it.result != null || it.error != null }
                ?.also { response ->
                    response.result?.let { result ->
                        continuation.resumeWith(Result.success(result.channels.toList()))
                    }
                    response.error?.let { error ->
                        continuation.resumeWith(Result.failure(error.throwable))
                        Logger.log(error)
                    }
                }
                // Nothing decoded: report it as a network error
                ?: run {
                    val error = ResponseModel<GetChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    error.result?.let { response ->
                        continuation.resumeWith(Result.success(response.channels.toList()))
                    }
                    error.error?.let { error ->
                        continuation.resumeWith(Result.failure(error.throwable))
                        Logger.log(error)
                    }
                }
        } catch (exception: Exception) {
            // Decode exceptions are logged with the exception itself, then reported to the caller
            // as a network error rather than a decode error.
            Logger.log(controller.TAG + ":decode", exception, true)
            val error = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            error.result?.let { response ->
                continuation.resumeWith(Result.success(response.channels.toList()))
            }
            error.error?.let { error ->
                continuation.resumeWith(Result.failure(error.throwable))
                Logger.log(error)
            }
        }
    }
}
