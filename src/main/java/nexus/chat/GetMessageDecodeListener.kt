/*
 * Decodes raw socket response text as ResponseModel<GetMessage.Response> and resumes the waiting
 * coroutine with the result. Null input, a null decode result or any thrown exception resumes it
 * with requestDecodeError instead, carrying the request's method, id and version.
 */
package nexus.chat

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.chat.methods.message.GetMessage
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

// Decodes socket response data and resumes the request, falling back to a decode error
class GetMessageDecodeListener(
    val request: EndpointRequestType<*, *>,
    val controller: NetworkController,
    val continuation: CancellableContinuation<ResponseModel<*>?>,
)
    : (String?) -> Unit{

    override operator fun invoke(responseData: String?)
    {
        try {
            // Built before the decode, so the null-input path and the null-result path share one
            // error response.
            val errorResponse = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            if(responseData != null) {
                continuation.resume(controller.core.json.adapter<ResponseModel<*>>(GetMessageResponseTypeAlt().type).fromJson(responseData) ?: errorResponse)
            }else
                continuation.resume(errorResponse)
        }
        catch (e: Exception) {
            // The final flag is false only when the failing request is itself PostEndpointErrors.
            Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            continuation.resume(
                ResponseModel<GetMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError)
            )
        }
    }
}
