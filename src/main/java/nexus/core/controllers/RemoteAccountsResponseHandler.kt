/*
 * Decodes a raw response string for a profile lookup and resumes a suspended coroutine with the
 * profiles or an error. It is called as a function with the string, which may be null. A null
 * string, a null decode and any exception in decoding all map to requestDecodeError. The resulting
 * model then goes through the same handleResponse logic as the OkHttp callback.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class RemoteAccountsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<List<PublicProfile>>,
) : Function1<String?, Unit> {

    override fun invoke(responseData: String?) {
        try {
            // Built up front so that the null-input and null-decode cases share one error model.
            val decodeError = ResponseModel<GetProfile.Response>(request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError)
            val response = if (responseData != null) {
                val type = RemoteAccountsResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<GetProfile.Response>> = controller.core.json.adapter(type)
                jsonAdapter.fromJson(responseData) ?: decodeError
            } else {
                decodeError
            }
            handleResponse(response)
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is the PostEndpointErrors
            // method itself.
            Logger.log(controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method)

            handleResponse(ResponseModel<GetProfile.Response>(request.method, request.id, request.version,
                error = EndpointError.requestDecodeError))
        }
    }

    private fun handleResponse(response: ResponseModel<GetProfile.Response>) {
        // Null profiles resume with an empty list instead of an error.
        response.result?.let {
            continuation.resume(it.profiles?.toList() ?: emptyList())
        }
        // The error is logged, then thrown into the waiting coroutine as its throwable.
        response.error?.let {
            Logger.log(it)
            continuation.resumeWithException(it.throwable)
        }
    }
}
