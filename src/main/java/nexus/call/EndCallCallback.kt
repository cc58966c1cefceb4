/*
 * Bridges the asynchronous OkHttp callback for an end-call request into a resumed coroutine
 * continuation. A successful body is decoded as ResponseModel<PublicCall> through
 * EndCallResponseType. A failed call, an unreadable or missing body, a non-success status, a null
 * decode or a decode exception instead resumes with a ResponseModel holding the request's method,
 * id and version plus EndpointError.requestNetworkError. The suspended caller receives a value
 * rather than an exception.
 */
package nexus.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class EndCallCallback constructor(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<*>>): Callback {

    /**
     * OkHttp calls this when the call fails before a response arrives, including on cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        continuation.resume(decodeError)
    }

    override fun onResponse(call: Call, response: Response) {
        // Reading the body can fail mid-stream. That case resumes with a network error and returns
        // early, so nothing below runs on a half-read body.
        val responseBody = try {
            response.body?.string()
        } catch (ex: IOException) {
            Logger.log(controller.TAG + ":onResponse", ex, true)
            val readError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            continuation.resume(readError)
            return
        }
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // isSuccessful means a 200 to 299 status. An absent body is treated as a network error as
        // well.
        if (response.isSuccessful && responseBody != null) {
            try {
                val result = controller.core.json.adapter<Any?>(EndCallResponseType().type).fromJson(responseBody) as ResponseModel<*>?

                if (result != null) {
                    continuation.resume(result)
                } else {
                    // A body that decodes to null is mapped to the same network error as a failed
                    // request.
                    val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    continuation.resume(decodeError)
                }
            } catch (ex: Exception) {
                // Any decode exception is logged under a separate tag before the caller is resumed
                // with an error value.
                Logger.log(controller.TAG + ":decode", ex, true)
                val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                continuation.resume(decodeError)
            }
        } else {
            val netError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            continuation.resume(netError)
        }
    }
}
