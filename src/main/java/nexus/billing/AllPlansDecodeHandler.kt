/*
 * Turns the raw response text of the all-plans request into a typed response model and resumes the
 * suspended caller with it. Every path resumes with a model. A null input, a null decode result or
 * an exception each yield a model that carries only the decode error.
 */
package nexus.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Decodes the response string of the all-plans request and resumes with the response model,
 * or with a decode error model if the string is missing or cannot be decoded.
 */
class AllPlansDecodeHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val continuation: CancellableContinuation<ResponseModel<GetAllPlans.Response>>) : kotlin.jvm.functions.Function1<String?, kotlin.Unit> {
    override fun invoke(responseData: String?) {
        try {
            // Default model, kept when the input is null or when the adapter returns null.
            var response = ResponseModel<GetAllPlans.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            responseData?.let {
                response = controller.core.json.adapter<ResponseModel<GetAllPlans.Response>>(AllPlansResponseToken().type).fromJson(it) ?: response
            }
            continuation.resume(response)
        } catch (e: Exception) {
            // The last argument is false only when the failed request is the endpoint-error
            // posting request itself.
            Logger.log(controller.TAG, e.message?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<GetAllPlans.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            continuation.resume(response)
        }
    }
}
