/*
 * Turns a raw descriptions response string into a ResponseModel for GetDescriptions and resumes a
 * suspended coroutine with it. The string is parsed through the controller's JSON adapter, using
 * the generic type from DescriptionsDecodeToken. Missing input, a null parse result or any thrown
 * exception each produce an error model instead. That model carries requestDecodeError and the
 * request's method, id and version, so the waiting coroutine receives a value on every path.
 */
package nexus.billing

import kotlin.coroutines.resume
import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class DescriptionsDecodeLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetDescriptions.Response>>
) : Lambda<Unit>(1), (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val decodeError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            val result = if (responseData != null) {
                val type = DescriptionsDecodeToken().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<GetDescriptions.Response>>(type)
                jsonAdapter.fromJson(responseData) ?: decodeError
            } else decodeError
            continuation.resume(result)
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is PostEndpointErrors itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            val decodeError = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            continuation.resume(decodeError)
        }
    }
}
