/*
 * Decodes a JSON string for a profile-plan request into a ResponseModel and resumes the waiting
 * coroutine with it. It works the same way as the plan decode handler. A null string, a null
 * decode result or an exception during decoding each resume the coroutine with a model carrying
 * requestDecodeError instead of the decoded one.
 */
package nexus.billing

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.GetProfilePlan
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class GetProfilePlanDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetProfilePlan.Response>>
) :
    (String?) -> Unit {
    override fun invoke(data: String?) {
        try {
            val error = ResponseModel<GetProfilePlan.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            val resp = if (data != null) {
                // GetProfilePlanDecodeType and GetProfilePlanResponseType declare the same generic
                // type, so either one yields the same adapter.
                val type = GetProfilePlanDecodeType().type
                controller.core.json.adapter<ResponseModel<GetProfilePlan.Response>>(type)
                    .fromJson(data) ?: error
            } else {
                error
            }
            continuation.resume(resp)
        } catch (e: Exception) {
            // The message falls back to toString() when the exception has none, and the final flag
            // is false only for the PostEndpointErrors method.
            Logger.log(
                controller.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val error = ResponseModel<GetProfilePlan.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            continuation.resume(error)
        }
    }
}
