/*
 * Decodes a raw response string into a ResponseModel and resumes a suspended coroutine with it.
 * The object is invoked as a function with the string or null. A decoded non-null model resumes
 * the continuation as is. Null input, a null decode result or any exception resumes it instead
 * with a requestDecodeError model that carries the request's method, id and version, so the
 * waiting coroutine gets a ResponseModel rather than an exception.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

class RequestContinuationDecoder(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>,
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {

            val decodeError = ResponseModel<NetworkObject>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            if (responseData != null) {
                val type = object : TypeToken<ResponseModel<*>>() {}.type
                val adapter = controller.core.json.adapter<ResponseModel<*>>(type)
                val response = adapter.fromJson(responseData)

                continuation.resume(response ?: decodeError)
            } else {
                continuation.resume(decodeError)
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is itself a
            // PostEndpointErrors call.
            Logger.log(controller.TAG, ex.message ?: "$ex", request.method, request.method != PostEndpointErrors.method)

            val decodeError = ResponseModel<NetworkObject>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            continuation.resume(decodeError)
        }
    }
}
