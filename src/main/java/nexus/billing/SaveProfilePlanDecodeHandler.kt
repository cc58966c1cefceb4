/*
 * Resumes a suspended plan request with the decoded response text. It falls back to a
 * ResponseModel carrying EndpointError.requestDecodeError that repeats the request's id, method
 * and version. A null input, a null decode and a thrown decode exception each end in that error;
 * only the exception is also logged.
 */
package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan

import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

class SaveProfilePlanDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val result = ResponseModel<GetPlan.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestDecodeError,
            )
            // The elvis covers both a null responseData and a decoder that returns null, for
            // example for the text null.
            continuation.resume(
                responseData?.let {
                    controller.core.json.adapter<Any?>(SaveProfilePlanResponseType().type)
                        .fromJson(it)
                } ?: result
            )
        } catch (e: Exception) {
            // Logs the exception message, or its string form when the message is null; the last
            // argument is false only when the failing request uses PostEndpointErrors' own method.
            Logger.log(
                controller.TAG, e.message ?: "$e", request.method, request.method != PostEndpointErrors.method
            )
            continuation.resume(
                ResponseModel<GetPlan.Response>(
                    id = request.id,
                    method = request.method,
                    version = request.version,
                    error = EndpointError.requestDecodeError,
                )
            )
        }
    }
}
