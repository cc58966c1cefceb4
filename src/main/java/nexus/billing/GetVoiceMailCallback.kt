/*
 * Handles the OkHttp result for a voicemail request and resumes the coroutine with only the
 * decoded Response, or null, rather than the whole ResponseModel. Every failure path builds a
 * requestNetworkError model and then resumes based on its result and error fields. That gives null
 * when the result is unset and the error is set. A decoded body resumes with its result when one
 * is present. Callers get no error code, so they must treat null as any kind of failure.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetVoiceMailCallback(
        private val controller: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val continuation: CancellableContinuation<GetVoiceMail.Response?>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val response = ResponseModel<GetVoiceMail.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        // The result is checked first; with no result and the error set, the second block resumes
        // with null.
        response.result?.let {
            continuation.resume(it)
        }
        response.error?.let {
            continuation.resume(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read once into a string, since it can be consumed only once, and reused for
        // logging and decoding.
        val body = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $body")
        if (response.isSuccessful && body != null) {
            try {
                val resp = controller.core.json.adapter<ResponseModel<GetVoiceMail.Response>>(
                        GetVoiceMailResponseType().type
                ).fromJson(body)

                // If a decoded response has no result set, the continuation resumes with null
                // whether or not error is set.
                if (resp != null) {
                    resp.result?.let {
                        continuation.resume(it)
                    }
                    // A separate null check stands in for an else on the let above, so only one of
                    // the two resumes runs for a decoded model.
                    if (resp.result == null) {
                        continuation.resume(null)
                    }
                } else {
                    val error = ResponseModel<GetVoiceMail.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    error.result?.let {
                        continuation.resume(it)
                    }
                    error.error?.let {
                        continuation.resume(null)
                    }
                }
            } catch (e: Exception) {
                Logger.log(controller.TAG + ":decode", e, true)
                val error = ResponseModel<GetVoiceMail.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                error.result?.let {
                    continuation.resume(it)
                }
                error.error?.let {
                    continuation.resume(null)
                }
            }
        } else {
            val error = ResponseModel<GetVoiceMail.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            error.result?.let {
                continuation.resume(it)
            }
            error.error?.let {
                continuation.resume(null)
            }
        }
    }
}
