/*
 * Bridges an OkHttp call into a suspended coroutine: each outcome resumes the continuation once
 * with a ResponseModel carrying the request's method, id and version. Success needs a 2xx status,
 * a body, and a non-null decode through core.json with the type from
 * UpdateProfilePlansResponseType. Transport failure, bad status, decode exception and null decode
 * all yield the same requestNetworkError model with a null result, so callers can't tell them
 * apart by error.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.GetProfile
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback

// Resumes the request with the decoded body, or with a network error when the call fails or can't be decoded
class UpdateProfilePlansCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)

        val decodeError = ResponseModel<GetProfile.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )

        continuation.resume(decodeError)
    }

    override fun onResponse(call: Call, response: okhttp3.Response) {
        // string() reads the whole body once and closes it; reading it before the status check
        // lets error bodies be logged too.
        val responseBody = response.body?.string()

        Logger.log(controller.TAG, "responseBody: $responseBody")

        // For example, a 500 reply with a JSON body still skips decoding and resumes with
        // requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            try {
                val responseType = UpdateProfilePlansResponseType().type

                val type = controller.core.json.adapter<ResponseModel<GetProfile.Response>>(responseType)
                val responseData = type.fromJson(responseBody)

                // A null decode result resumes with the error model, so this path never resumes
                // with null.
                if (responseData != null) {
                    continuation.resume(responseData)
                } else {
                    val decodeError = ResponseModel<GetProfile.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )

                    continuation.resume(decodeError)
                }
            } catch (e: Exception) {
                // Any parse exception is logged and turned into the error model, so it never
                // propagates out of onResponse.
                Logger.log("${controller.TAG}:decode", e, true)

                val decodeError = ResponseModel<GetProfile.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )

                continuation.resume(decodeError)
            }
        } else {
            val requestError = ResponseModel<GetProfile.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )

            continuation.resume(requestError)
        }
    }
}
