/*
 * Receives the HTTP outcome of the get-descriptions request and resumes the waiting coroutine with
 * an array of descriptions. A transport failure, a non-success status, a missing body, a null
 * decode result or a decode exception each fall back to a model built with the network error.
 * Every path runs the same two checks in order. A result resumes with its descriptions, and an
 * error is logged under the request name and resumes with an empty array.
 */
package nexus.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.common.Descriptions
import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

/**
 * HTTP callback of the get-descriptions request.
 * Resumes with the descriptions of the result, or with an empty array when the response carries an error.
 */
class GetDescriptionsCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>, private val continuation: CancellableContinuation<Array<Descriptions>>) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        Logger.log(controller.TAG + ":onFailure", e,true)
        // Built with only the network error, so the outcome comes from the result and error
        // defaults of the model, just as in the fallbacks of onResponse.
        var response = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        response.result?.let {
            continuation.resume(it.descriptions)
        }
        response.error?.let {
            Logger.log("requestGetDescriptions", it)
            continuation.resume(emptyArray())
        }
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // The body is read into a string once, because an OkHttp body can be consumed only a
        // single time; this one copy is both logged and decoded.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // Decoding is attempted only for a successful status with a body present; otherwise the
        // else branch answers with the network error.
        if (response.isSuccessful && responseBody != null) {
            try {
                var responseModel = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                // A null from the adapter keeps the network-error default rather than a decode
                // error.
                responseModel = controller.core.json.adapter<ResponseModel<GetDescriptions.Response>>(GetDescriptionsResponseType().type).fromJson(responseBody) ?: responseModel
                responseModel.result?.let {
                    continuation.resume(it.descriptions)
                }
                responseModel.error?.let {
                    Logger.log("requestGetDescriptions", it)
                    continuation.resume(emptyArray())
                }
            } catch (e: Exception) {
                // Parse failures are logged with a ":decode" suffix on the tag, which keeps them
                // apart from transport failures logged as ":onFailure".
                Logger.log(controller.TAG + ":decode", e, true)
                val responseModel = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                responseModel.result?.let {
                    continuation.resume(it.descriptions)
                }
                responseModel.error?.let {
                    Logger.log("requestGetDescriptions", it)
                    continuation.resume(emptyArray())
                }
            }
        } else {
            val responseModel = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            responseModel.result?.let {
                continuation.resume(it.descriptions)
            }
            responseModel.error?.let {
                Logger.log("requestGetDescriptions", it)
                continuation.resume(emptyArray())
            }
        }
    }

}
