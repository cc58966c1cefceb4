/*
 * Acts as a function value that takes a raw response string and completes a suspended request with
 * the decoded ResponseModel<PublicCall>. Its failures carry EndpointError.requestDecodeError, not
 * the network error used by the HTTP callbacks. No status is checked here. A null string, a null
 * decode result and a thrown exception all resume with that decode error.
 */
package nexus.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Decodes a raw response string and resumes the continuation with it,
 * or with a decode error when it is missing or cannot be decoded.
 */
class CreateOrJoinConferenceStringHandler constructor(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Built up front so the null-input branch and the elvis fallback share the same error
            // value.
            var decodeError = ResponseModel<PublicCall>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            if (responseData != null) {
                val result = (controller.core.json.adapter<Any?>(CreateOrJoinConferenceStringResponseType().type).fromJson(responseData) as ResponseModel<*>?)?: decodeError
                continuation.resume(result)
            } else {
                continuation.resume(decodeError)
            }
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is the PostEndpointErrors
            // method itself.
            Logger.log(controller.TAG, ex.message?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            val decodeError = ResponseModel<PublicCall>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            continuation.resume(decodeError)
        }
    }
}
