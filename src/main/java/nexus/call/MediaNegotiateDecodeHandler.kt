/*
 * Decodes the raw response text of a media-negotiation request into a ResponseModel of
 * MediaNegotiateRequest.Response and resumes the suspended caller with it. Null text, a null
 * decode result or any exception during decoding each resume the continuation instead with a
 * requestDecodeError model built from the request's method, id and version.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import nexus.call.methods.requests.MediaNegotiateRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class MediaNegotiateDecodeHandler(
    private val request: EndpointRequestType<*, *>, private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // The fallback is created first so both null cases return the same requestDecodeError
            // model without extra branches.
            val responseModel =
                ResponseModel<NetworkObject?>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

            val result = if (responseData != null) {
                val token = MediaNegotiateDecodeToken().type
                val json = controller.core.json
                val adapter = json.adapter<ResponseModel<MediaNegotiateRequest.Response>>(token)
                adapter.fromJson(responseData) ?: responseModel

            } else responseModel

            // Through the Any? continuation the caller receives either the typed Response model or
            // the NetworkObject error model.
            continuation.resume(result)

        } catch (ex: Exception) {
            // The log call's last flag is false only for PostEndpointErrors requests.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, !(request.method == PostEndpointErrors.method))

            val responseModel =
                ResponseModel<NetworkObject?>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

            continuation.resume(responseModel)
        }
    }
}
