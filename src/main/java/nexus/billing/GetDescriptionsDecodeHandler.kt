/*
 * Decodes the response text of the get-descriptions request and resumes the waiting coroutine with
 * the descriptions it carries. It unwraps the model instead of passing it on, so the caller gets
 * only an array. A null input, a null decode result or an exception leads to a model with the
 * decode error, which is logged and answered with an empty array.
 */
package nexus.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.common.Descriptions
import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Decodes the response string of the get-descriptions request.
 * Resumes with the descriptions of the result, or with an empty array when the response carries an error.
 */
class GetDescriptionsDecodeHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val continuation: CancellableContinuation<Array<Descriptions>>) : kotlin.jvm.functions.Function1<String?, kotlin.Unit> {
    override fun invoke(responseData: String?) {
        try {
            // Kept when the input is null or the adapter returns null; unlike the HTTP callback,
            // this default carries the decode error, not the network error.
            var response = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            responseData?.let {
                response = controller.core.json.adapter<ResponseModel<GetDescriptions.Response>>(GetDescriptionsDecodeType().type).fromJson(it) ?: response
            }
            response.result?.let {
                continuation.resume(it.descriptions)
            }
            response.error?.let {
                Logger.log("requestGetDescriptions", it)
                continuation.resume(emptyArray())
            }
        } catch (e: Exception) {
            // Only a request whose method differs from the endpoint-error posting method passes
            // true as the last argument.
            Logger.log(controller.TAG, e.message?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<GetDescriptions.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            response.result?.let {
                continuation.resume(it.descriptions)
            }
            response.error?.let {
                Logger.log("requestGetDescriptions", it)
                continuation.resume(emptyArray())
            }
        }
    }
}
