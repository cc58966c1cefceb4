/*
 * Bridges an OkHttp Callback for the remove voice mail request back into a suspended coroutine. A
 * network failure, a non-success status, a missing body, a null decode or a decode exception each
 * builds a ResponseModel with requestNetworkError. In every one of those cases the continuation
 * resumes with null, so callers see null rather than an exception. A successful body is decoded
 * through RemoveVoiceMailResponseTypeToken, and the continuation receives the decoded result,
 * which may also be null.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

internal class RemoveVoiceMailResponseCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>, private val continuation: CancellableContinuation<RemoveVoiceMail.Response?>)
    : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp calls this when the request could not be executed, for example after a connection
        // failure, a timeout or a cancellation.
        Logger.log("${controller.TAG}:onFailure", e, true)
        val response = ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestNetworkError)
        response.result?.let {
            continuation.resume(it)
        }
        if (response.error != null) {
            continuation.resume(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so it is read into a string here and that string
        // is reused for both logging and decoding; a missing body yields null.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG,"responseBody: $responseBody")
        // Both conditions are required: a body that arrives with a 4xx or 5xx status is never
        // decoded and goes to the null path below.
        if (response.isSuccessful && responseBody != null) {
            try {
                val responseObject = controller.core.json.adapter<ResponseModel<RemoveVoiceMail.Response>>(RemoveVoiceMailResponseTypeToken().type).fromJson(responseBody)
                if (responseObject != null) {
                    // Only the result decides the outcome here; the decoded model's error field is
                    // not inspected, so a server error that has no result resumes with null.
                    responseObject.result?.let {
                        continuation.resume(it)
                    }
                    if (responseObject.result == null) {
                        continuation.resume(null)
                    }
                } else {
                    val model = ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestNetworkError)
                    model.result?.let {
                        continuation.resume(it)
                    }
                    if (model.error != null) {
                        continuation.resume(null)
                    }
                }
            } catch (ex: Exception) {
                Logger.log("${controller.TAG}:decode", ex, true)
                val model = ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestNetworkError)
                model.result?.let {
                    continuation.resume(it)
                }
                if (model.error != null) {
                    continuation.resume(null)
                }
            }
        } else {
            val model = ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestNetworkError)
            model.result?.let {
                continuation.resume(it)
            }
            if (model.error != null) {
                continuation.resume(null)
            }
        }
    }
}
