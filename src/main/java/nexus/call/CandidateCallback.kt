/*
 * Completes a suspended candidate-update request from an OkHttp call, always resuming the
 * continuation with a ResponseModel and never with an exception. A decoded body is passed through
 * unchanged. A transport failure, a non-successful status, a missing body, a null decode result or
 * a decode exception each resume with a model that carries requestNetworkError and the request's
 * method, id and version.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation
import nexus.call.methods.requests.CandidateUpdateRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class CandidateCallback(private val controller: NetworkController,
                                        private val request: EndpointRequestType<*, *>,
                                        private val continuation: CancellableContinuation<ResponseModel<CandidateUpdateRequest.Response>>)
    : Callback {
    override fun onFailure(call: Call, exception: IOException) {
        Logger.log("${controller.TAG}:onFailure", exception, true)
        continuation.resumeWith(Result.success(ResponseModel(request.method,request.id, request.version, error = EndpointError.requestNetworkError)))
    }
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept as a string for both logging and decoding;
        // a response with no body gives null here.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null){
            try {
                val resType = CandidateResponseType().type
                // The type token keeps the generic Response parameter, which would otherwise be
                // lost to erasure.
                val result = controller.core. json.adapter<ResponseModel<CandidateUpdateRequest.Response>>(resType).fromJson(responseBody)
                if (result != null){
                    continuation.resumeWith(Result.success(result))
                } else{
                    continuation.resumeWith(Result.success(ResponseModel(request.method,request.id, request.version, error = EndpointError.requestNetworkError)))
                }
            } catch (decodeEx: Exception) {
                // A decode exception resumes with the same network error as a failed request, so
                // callers see no difference between the two.
                Logger.log("${controller.TAG}:decode", decodeEx, true)
                continuation.resumeWith(Result.success(ResponseModel(request.method,request.id, request.version, error = EndpointError.requestNetworkError)))
            }
        } else {
            continuation.resumeWith(Result.success(ResponseModel(request.method,request.id, request.version, error = EndpointError.requestNetworkError)))
        }
    }
}
