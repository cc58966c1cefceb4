/*
 * Turns the outcome of an OkHttp call into a value for a suspended coroutine. A transport failure,
 * a non-success status, a missing body, a null decode result and a decode exception each resume
 * the continuation with a ResponseModel holding null data and requestNetworkError. A successful
 * body is decoded through the controller's JSON adapter for ResponseModel<GetMessage.Response>.
 * The request's method, id and version are copied into every error response, so the caller can
 * still match it to its request.
 */
package nexus.chat

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.chat.methods.message.GetMessage
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

// HTTP callback that resumes the waiting request with the decoded response or a network error
class GetMessageCallback(
    val controller: NetworkController,
    val request: EndpointRequestType<*, *>,
    val continuation: CancellableContinuation<ResponseModel<*>?>,
): Callback{
    override fun onFailure(call: Call, e: IOException)
    {
        Logger.log(controller.TAG+":onFailure", e, true)
        continuation.resume(ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
    }

    override fun onResponse(call: Call, response: Response)
    {
        // The body can be read only once, so it is kept as a string for both the log line and the
        // decode.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // An HTTP error status is handled the same way as a transport failure.
        if(response.isSuccessful && responseBody != null)
        {
            try {
                val decoded: ResponseModel<*>? = controller.core.json.adapter<ResponseModel<*>>(GetMessageResponseType().type).fromJson(responseBody)
                // A body that decodes to null is reported as a network error, not as a decode
                // error.
                if(decoded != null)
                    continuation.resume(decoded)
                else
                    continuation.resume(ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
            }
            catch (e: Exception){
                Logger.log(controller.TAG+":decode", e, true)
                continuation.resume(ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
            }
        }
        else
        {
            continuation.resume(ResponseModel<GetMessage.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
        }
    }
}
