/*
 * Decodes the raw response text of a call-ending request into a ResponseModel of PublicCall and
 * resumes the waiting coroutine with it. The handler is called as a (String?) -> Unit function.
 * Null text, a null decode result or a thrown exception each resume the same continuation with a
 * requestDecodeError model that carries the request's method, id and version.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class EndCallDecodeHandler(
    private val request: EndpointRequestType<*, *>, private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // The fallback is built before decoding so the null-text and null-decode branches
            // share one error result.
            val responseModel =
                ResponseModel<NetworkObject?>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

            val result = if (responseData != null) {
                val token = EndCallResponseToken().type
                val json = controller.core.json
                val adapter = json.adapter<ResponseModel<PublicCall>>(token)
                adapter.fromJson(responseData) ?: responseModel

            } else responseModel

            // The continuation is typed Any?, so the caller gets either the decoded PublicCall
            // model or the error model through the same channel.
            continuation.resume(result)

        } catch (ex: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, !(request.method == PostEndpointErrors.method))

            val responseModel =
                ResponseModel<NetworkObject?>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

            continuation.resume(responseModel)
        }
    }
}
