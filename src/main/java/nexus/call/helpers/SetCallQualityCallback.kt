/*
 * Turns the outcome of an OkHttp call for a call-quality request into one value for a suspended
 * coroutine. OkHttp calls either onFailure or onResponse, and each path resumes the continuation
 * once. It resumes either with the decoded ResponseModel of CallQualitySet.Response, or with an
 * error model that carries the request's method, id and version plus
 * EndpointError.requestNetworkError, so the caller can match it to its request.
 */
package nexus.call.helpers

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.call.methods.requests.CallQualitySet
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resumes the pending request with the decoded HTTP response, or with a network error.
 */
class SetCallQualityCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Any?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        continuation.resume(
            ResponseModel<NetworkObject?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // If reading the body throws, the error goes through onFailure and the method returns, so
        // the continuation is resumed once with the network error and no decoding is attempted.
        val responseBody: String? = try {
            response.body?.string()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }
        Logger.log(controller.TAG, "responseBody: $responseBody")

        // Only 2xx replies with a body are decoded; for example, a 404 with a JSON error body
        // still resumes with the network error below.
        if (response.isSuccessful && responseBody != null) {
            try {
                val type = SetCallQualityResponseToken().type
                // Decoding targets ResponseModel<CallQualitySet.Response>, the type parameter
                // given to the adapter call.
                val adapter = controller.core.json.adapter<ResponseModel<CallQualitySet.Response>>(type)
                val model = adapter.fromJson(responseBody)

                // A null decode result becomes a network error rather than a null resume.
                if (model != null) {
                    continuation.resume(model)
                } else {
                    continuation.resume(
                        ResponseModel<NetworkObject?>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        )
                    )
                }

            } catch (e: Exception) {
                Logger.log(controller.TAG + ":decode", e, true)
                continuation.resume(
                    ResponseModel<NetworkObject?>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                )
            }
        } else {
            continuation.resume(
                ResponseModel<NetworkObject?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
            )
        }
    }
}
