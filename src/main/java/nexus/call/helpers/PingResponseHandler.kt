/*
 * Decodes a raw ping reply string and resumes a suspended coroutine with the result; callers
 * invoke it as a (String?) -> Unit function. A decode-error ResponseModel built from the request's
 * method, id and version is the fallback. It is returned for null input and for a null decode
 * result, and a fresh one is built when decoding throws.
 */
package nexus.call.helpers

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.call.methods.requests.PingRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Decodes raw response data and resumes the pending request, falling back to a decode error.
 */
class PingResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Inside with, this is the fallback model, so model ?: this picks it when the adapter
            // yields null, and a null responseData resumes with it directly.
            with(ResponseModel<NetworkObject?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )) {

                continuation.resume(
                    if (responseData != null) {
                        val type = PingResponseTypeToken2().type
                        val adapter =
                            controller.core.json.adapter<ResponseModel<PingRequest.Response>>(type)
                        val model = adapter.fromJson(responseData)
                        (model ?: this)

                    } else {
                        (this)
                    }
                )
            }

        } catch (e: Exception) {
            // Logs the exception message, or its toString when the message is null; the final flag
            // is false only for the PostEndpointErrors method.
            Logger.log(controller.TAG, e.message ?: "$e", request.method, !(request.method == PostEndpointErrors.method))

            continuation.resume(
                ResponseModel<NetworkObject?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            )
        }
    }
}
