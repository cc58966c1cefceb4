/*
 * Decodes a raw profile response string and resumes a waiting coroutine with the result. Missing
 * data, a null decode or any exception yields a model holding the request's method, ID and
 * version, no body and a decode error, so failures reach the coroutine as values rather than
 * exceptions.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.GetProfile
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ProfileResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>>
) : ((String?) -> Unit) {

    override fun invoke(responseData: String?) {
        try {
            // Built up front so the null-data and null-decode paths share one error model.
            val decodeError =
                ResponseModel<GetProfile.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
                )
            if (responseData != null) {

                val clientType = ProfileHandlerTypeToken().type
                val clientAdapter = controller.core.json.adapter<ResponseModel<GetProfile.Response>>(clientType)
                val responseModel = clientAdapter.fromJson(responseData)

                // A null decode result falls back to the decode error.
                val successResponse = responseModel ?: decodeError
                continuation.resumeWith(Result.success(successResponse))
            } else
                continuation.resumeWith(Result.success(decodeError))
        } catch (ex: Exception) {
            // The final flag is false only when the failed request is the PostEndpointErrors
            // method itself.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            // The earlier model is scoped to the try block, so a new one is made here.
            val decodeError =
                ResponseModel<GetProfile.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
                )
            continuation.resumeWith(Result.success(decodeError))
        }
    }
}
