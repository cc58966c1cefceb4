/*
 * OkHttp callback that turns the contacts endpoint's HTTP result into a ResponseModel and resumes
 * the waiting coroutine with it. Transport failure, a non-success status, a missing body, a JSON
 * exception and a null decode all resume with a success that wraps requestNetworkError. That error
 * model carries the request's method, id and version. The caller therefore checks the model's
 * error field instead of catching exceptions, and every path resumes the continuation once.
 */
package nexus.contact

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import nexus.contact.methods.GetContacts
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RequestContactsCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetContacts.Response>>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, send = true)
        continuation.resumeWith(Result.success(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)))
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept as a string and used for both logging and
        // decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // RequestContactsResponseToken supplies the generic ResponseModel type the adapter
                // needs, and a null result from fromJson falls back to the network-error model.
                continuation.resumeWith(
                    Result.success(
                        controller.core.json.adapter<ResponseModel<GetContacts.Response>>(RequestContactsResponseToken().type)
                            .fromJson(responseBody) ?: ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    )
                )
            } catch (ex: Exception) {
                // Decode errors are logged with send = true before the coroutine is resumed with
                // the same network-error model.
                Logger.log("${controller.TAG}:decode", ex, send = true)
                continuation.resumeWith(Result.success(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)))
            }
        } else continuation.resumeWith(Result.success(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)))
    }
}
