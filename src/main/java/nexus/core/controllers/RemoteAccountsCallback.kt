/*
 * Receives the OkHttp outcome of a profile lookup and turns it into the result of a suspended
 * coroutine. Transport failures, non-success statuses, missing bodies, null decodes and decode
 * exceptions all become a ResponseModel carrying requestNetworkError. A decoded body is passed on
 * as is. Every path ends in handleResponse, which resumes the continuation.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * [Callback] for a [GetProfile] request. Resumes the continuation with the
 * returned profiles on success or with the endpoint error on failure.
 */
class RemoteAccountsCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<List<PublicProfile>>,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        handleResponse(ResponseModel<GetProfile.Response>(request.method, request.id, request.version,
            error = EndpointError.requestNetworkError))
    }

    override fun onResponse(call: Call, response: Response) {

        // The body can be read only once, so it is kept as a string for both the log and the
        // decode; an error status still has its body logged.
        val responseBody = response.body?.string()

        Logger.log(controller.TAG, "responseBody: $responseBody")

        // For example, a 404 that has a body skips decoding entirely and fails with
        // requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            try {
                val type = RemoteAccountsResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<GetProfile.Response>> = controller.core.json.adapter(type)
                val decoded = jsonAdapter.fromJson(responseBody)
                if (decoded != null) {
                    handleResponse(decoded)
                } else {
                    handleResponse(ResponseModel<GetProfile.Response>(request.method, request.id, request.version,
                        error = EndpointError.requestNetworkError))
                }
            } catch (ex: Exception) {
                Logger.log("${controller.TAG}:decode", ex, true)
                handleResponse(ResponseModel<GetProfile.Response>(request.method, request.id, request.version,
                    error = EndpointError.requestNetworkError))
            }
        } else {
            handleResponse(ResponseModel<GetProfile.Response>(request.method, request.id, request.version,
                error = EndpointError.requestNetworkError))
        }
    }

    private fun handleResponse(response: ResponseModel<GetProfile.Response>) {
        response.result?.let {
            // A result whose profiles list is null resumes with an empty list rather than failing.
            continuation.resume(it.profiles?.toList() ?: emptyList())
        }
        // The error surfaces as its throwable in the waiting coroutine; a model with neither
        // result nor error leaves the continuation suspended.
        response.error?.let {
            Logger.log(it)
            continuation.resumeWithException(it.throwable)
        }
    }
}
