/*
 * Receives the OkHttp result of a descriptions request and resumes the waiting coroutine with a
 * ResponseModel for GetDescriptions. Transport failures, unsuccessful status codes, absent bodies,
 * null parse results and decode exceptions are all mapped to an error model. That model carries
 * requestNetworkError and the request's method, id and version. Only a successfully decoded body
 * is passed through unchanged.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DescriptionsResponseCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetDescriptions.Response>>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val netError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        continuation.resume(netError)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read into a string once here, since an OkHttp body can be consumed only
        // once; the full text is then logged.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = DescriptionsResponseToken().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<GetDescriptions.Response>>(resType)
                val decoded = jsonAdapter.fromJson(responseBody)
                // A parse that yields null is answered with the network error model rather than a
                // null result.
                if (decoded != null) {
                    continuation.resume(decoded)
                } else {
                    val decodeError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    continuation.resume(decodeError)
                }
            } catch (ex: Exception) {
                Logger.log(controller.TAG + ":decode", ex, true)
                val decodeError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                continuation.resume(decodeError)
            }
        } else {
            val netError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            continuation.resume(netError)
        }
    }
}
