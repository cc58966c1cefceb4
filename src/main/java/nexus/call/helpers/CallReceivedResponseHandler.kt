/*
 * Decodes the raw JSON reply to an invite-received request and passes the result to a suspended
 * coroutine through the continuation given at construction. An instance serves as a callback that
 * takes a nullable String. Each path through invoke resumes the continuation with one of two
 * values: the parsed ResponseModel, or one that echoes the request's method, id and version and
 * carries requestDecodeError.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.call.methods.requests.InviteReceivedRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class CallReceivedResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>,
): Function1<String?, Unit> {

    override fun invoke(responseData: String?) {
        try {
            val errorResponse = ResponseModel<InviteReceivedRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            // The fallback is used when responseData is null and also when the adapter's fromJson
            // returns null, as it does for a body that is the JSON literal null.
            val response = responseData?.let { jsonString ->
                val type = object: TypeToken<ResponseModel<InviteReceivedRequest.Response>>() {}.type
                // The anonymous TypeToken subclass keeps the generic argument at runtime, so the
                // adapter decodes the Response type nested in ResponseModel rather than a raw
                // ResponseModel.
                val jsonAdapter = controller.core.json.adapter<ResponseModel<*>>(type)
                jsonAdapter.fromJson(jsonString)
            } ?: errorResponse

            continuation.resume(value = response)
        } catch (ex: Exception) {
            // Parse or adapter failures end up here. The last argument is false only when the
            // request is itself a PostEndpointErrors call.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            val errorResponse = ResponseModel<InviteReceivedRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            // The waiting coroutine gets a ResponseModel carrying requestDecodeError instead of
            // the exception.
            continuation.resume(value = errorResponse)
        }
    }
}
