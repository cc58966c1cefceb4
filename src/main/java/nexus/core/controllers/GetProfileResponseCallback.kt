/*
 * Adapts an OkHttp callback to a suspended coroutine that waits for a profile response. Each path
 * calls resume once: with the decoded ResponseModel on success, and otherwise with a model that
 * echoes the request's method, id and version with requestNetworkError. Transport failures,
 * unsuccessful statuses, missing bodies, null decodes and decode exceptions all yield that same
 * model, so the caller cannot tell them apart from the result.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

class GetProfileResponseCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<GetProfile.Response>>
) : Callback {

    /**
     * OkHttp calls this on connectivity, timeout or cancellation failures; no response exists, so
     * the model is built from the request alone.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        cancellableContinuation.resume(
            ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestNetworkError
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body and can be read only once, so the result is kept for both
        // logging and decoding.
        val responseBody = response.body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // An unsuccessful status still resumes normally with an error model instead of throwing
        // into the coroutine; the return prevents a second resume.
        if (!response.isSuccessful || responseBody == null) {
            cancellableContinuation.resume(
                ResponseModel<GetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                )
            )
            return
        }

        try {
            // The token only supplies the parameterized Type; the adapter comes from the core's
            // JSON instance.
            val type = GetProfileResponseType().type
            val adapter: JsonAdapter<ResponseModel<GetProfile.Response>> =
                networkController.core.json.adapter(type)

            cancellableContinuation.resume(
                (adapter.fromJson(responseBody))
                    ?: (ResponseModel<GetProfile.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        result = null,
                        error = EndpointError.requestNetworkError
                    ))
            )
        } catch (e: Exception) {
            // Malformed JSON throws from fromJson before resume is reached, so this fallback is
            // the only resume on that path.
            Logger.log("${networkController.TAG}:decode", e, true)
            cancellableContinuation.resume(
                ResponseModel<GetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                )
            )
        }
    }

}
