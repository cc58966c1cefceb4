/*
 * Turns the raw response string for a candidate-update request into a ResponseModel and resumes
 * the waiting coroutine with it. Every failure here is marked requestDecodeError. A null string, a
 * null decode result or an exception each resume successfully with an error model built from the
 * request's method, id and version.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation
import nexus.call.methods.requests.CandidateUpdateRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class CandidateResponseHandler (private val request: EndpointRequestType<*, *>, private val controller: NetworkController,private val continuation: CancellableContinuation<ResponseModel<CandidateUpdateRequest.Response>>): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // This model is built before any decoding, so the null-input path and the null-decode
            // path share one error result.
            val decodeError = ResponseModel<CandidateUpdateRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            if (responseData != null){
                val type = CandidateResponseTypeAgain().type
                val result = controller.core.json.adapter<ResponseModel<CandidateUpdateRequest.Response>>(type).fromJson(responseData)
                continuation .resumeWith(Result.success(result ?: decodeError))
            }else{
                continuation .resumeWith(Result.success(decodeError))
            }
        }catch (ex : Exception){
            // The last flag passed to the logger is false only when the failing request is itself
            // the PostEndpointErrors method.
            Logger.log(controller.TAG,  ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            continuation.resumeWith(Result.success(ResponseModel(request.method,request.id, request.version, error = EndpointError.requestDecodeError)))
        }
    }
}
