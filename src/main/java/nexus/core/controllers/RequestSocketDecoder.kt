/*
 * Decodes a raw response string, or null, into a ResponseModel and hands it to a completion
 * function. A decoded non-null model is passed as is. Null input, a null decode result or any
 * thrown exception lead instead to a requestDecodeError model built from the request's method, id
 * and version.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class RequestSocketDecoder(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val completion: (ResponseModel<*>) -> Unit,
) : (String?) -> Unit {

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

                completion(response ?: decodeError)
            } else {
                completion(decodeError)
            }
        } catch (ex: Exception) {
            // The final flag is false only when the request being decoded is itself
            // PostEndpointErrors.
            Logger.log(controller.TAG, ex.message ?: "$ex", request.method, request.method != PostEndpointErrors.method)

            // The error model is rebuilt here because the one built in the try block is out of
            // scope.
            val decodeError = ResponseModel<NetworkObject>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            completion(decodeError)
        }
    }
}
