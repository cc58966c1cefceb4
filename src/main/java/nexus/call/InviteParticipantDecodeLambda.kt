/*
 * Decodes a raw response string for an invite-participant request and resumes the waiting
 * coroutine with the resulting ResponseModel<PublicCall>. The adapter's type comes from
 * InviteParticipantDecodeResponseType. A null input, a JSON null and any exception during decoding
 * all resume with EndpointError.requestDecodeError, and every path resumes through Result.success.
 */
package nexus.call

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class InviteParticipantDecodeLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<PublicCall>>
) : (String?) -> Unit {
    override fun invoke(data: String?) {
        try {
            // Built before decoding so that the null-input path and a null result from fromJson
            // share one fallback value.
            val requestDecodeError = ResponseModel<PublicCall>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            val responseData = if (data != null) {
                val requestAdapter: JsonAdapter<ResponseModel<PublicCall>> =
                    controller.core.json.adapter<ResponseModel<PublicCall>>(InviteParticipantDecodeResponseType().type)
                requestAdapter.fromJson(data) ?: requestDecodeError
            } else {
                requestDecodeError
            }
            continuation.resumeWith(Result.success(responseData))
        } catch (exception: Exception) {
            // The last argument is false only when the failing request is itself the
            // PostEndpointErrors method.
            Logger.log(
                controller.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            // This model is built again because the one in the try block is out of scope here.
            val requestDecodeError = ResponseModel<PublicCall>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            continuation.resumeWith(Result.success(requestDecodeError))
        }
    }
}
