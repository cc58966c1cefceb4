/*
 * Bridges an OkHttp callback to a coroutine suspended on a profile response. Each outcome resumes
 * the continuation with a success result: either the decoded response model, or a model that
 * carries the request's method, ID and version, no body and a network error. Transport failures,
 * bad statuses and decode problems thus reach the coroutine as values rather than thrown
 * exceptions.
 */
package nexus.billing

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.GetProfile
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Response

class ProfileCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>>
) : okhttp3.Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        val netError = ResponseModel<GetProfile.Response>(
            request.method, request.id, request.version, null,
            EndpointError.requestNetworkError
        )
        continuation.resumeWith(Result.success(netError))
    }

    override fun onResponse(call: Call, response: Response) {
        // An OkHttp body can be read once, so it is captured as a string for both the log and
        // decoding.
        val responseBody = response.body?.string()

        Logger.log("${controller.TAG}", "responseBody: $responseBody")

        // A non-success status or missing body skips decoding and resumes with the error model.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The type token keeps the generic arguments so the adapter decodes the nested
                // profile response type.
                val clientType = ProfileCallbackTypeToken().type
                val clientAdapter = controller.core.json.adapter<ResponseModel<GetProfile.Response>>(clientType)
                val responseModel = clientAdapter.fromJson(responseBody)

                // A null decode result is handled like a failed decode.
                if (responseModel != null)
                    continuation.resumeWith(Result.success(responseModel))
                else {
                    val decodeError = ResponseModel<GetProfile.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    continuation.resumeWith(Result.success(decodeError))
                }
            }catch (ex: Exception) {

                // Decoding exceptions are logged and still resume the coroutine, so it is not left
                // suspended.
                Logger.log("${controller.TAG}:decode", ex, true)

                val decodeError = ResponseModel<GetProfile.Response>(
                    request.method, request.id, request.version, null,
                    EndpointError.requestNetworkError
                )
                continuation.resumeWith(Result.success(decodeError))
            }
        } else {
            val netError = ResponseModel<GetProfile.Response>(
                request.method, request.id, request.version, null,
                EndpointError.requestNetworkError
            )
            continuation.resumeWith(Result.success(netError))
        }
    }
}
