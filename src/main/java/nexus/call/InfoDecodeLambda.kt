/*
 * Decodes a raw JSON string for an info request into a ResponseModel<EmptyObject> and resumes the
 * suspended caller with it. If decoding yields nothing or throws, it resumes with a
 * requestDecodeError model that carries the request's method, id and version instead.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

internal class InfoDecodeLambda(private val request: EndpointRequestType<*, *>,
                                     private val networkController: NetworkController,
                                     private val continuation: CancellableContinuation<ResponseModel<*>>
): (String?) -> Unit {

    override fun invoke(data: String?) {

        try {
            // A null input string and a null result from fromJson both fall through the elvis to
            // the error model. The anonymous TypeToken subclass keeps the full generic type
            // ResponseModel<EmptyObject> at runtime.
            val decode = data?.let { networkController.core.json.adapter<ResponseModel<EmptyObject>>(object : TypeToken<ResponseModel<EmptyObject>>() {}.type).fromJson(it) } ?: ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            continuation.resume(decode)
        } catch (e: Exception) {
            // The last flag is false only when the failing request is itself
            // PostEndpointErrors.method.
            Logger.log(networkController.TAG, e.message ?: "$e", request.method, (request.method != PostEndpointErrors.method))
            val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            continuation.resume(decodeError)
        }

    }

}
