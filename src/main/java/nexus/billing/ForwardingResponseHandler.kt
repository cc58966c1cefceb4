/*
 * Turns a raw response string for a profile plan service forwarding request into the awaiting
 * coroutine's result. The string is decoded into a ResponseModel. A result is first handed to the
 * database through ServiceForwardingUpdate and then passed to the continuation, while a missing
 * body or an undecodable body ends in resume(null). Instances are called as a function with the
 * response string, and they share the continuation with ForwardingTimeoutTask, which resumes it on
 * timeout.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

/** Handles the response from the server. */
internal class ForwardingResponseHandler (
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: BillingController,
    private val continuation: CancellableContinuation<ProfilePlanServiceForwarding.Response?>,
    private val profilePlanId: String,
    private val profilePlanServiceId:String
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // A null string and a body that decodes to null both become a model carrying
            // requestDecodeError, so only a thrown parse error reaches the catch block.
            val responseModel = responseData?.let {
                networkController.core.json.adapter<ResponseModel<ProfilePlanServiceForwarding.Response>>(ForwardingResponseType().type)
                    .fromJson(it) ?: ResponseModel<ProfilePlanServiceForwarding.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            } ?: ResponseModel<ProfilePlanServiceForwarding.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            // The database update is started before resume, so the caller gets the result only
            // after ServiceForwardingUpdate has been handed to the database; with no result the
            // caller gets null, whatever the error.
            responseModel.result?.let { controller.core.database.run(ServiceForwardingUpdate(profilePlanId,it,controller,profilePlanServiceId)) ;continuation.resume(it)} ?: continuation.resume(null)
        } catch (e : Exception){
            // The last argument is false only when this request is the PostEndpointErrors method
            // itself.
            Logger.log(networkController.TAG,e.message?:e.toString(),
                request.method,
                request.method != PostEndpointErrors.method)
            val responseModel = ResponseModel<ProfilePlanServiceForwarding.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            responseModel.result?.let { controller.core.database.run(ServiceForwardingUpdate(profilePlanId,it,controller,profilePlanServiceId)) ;continuation.resume(it)}
            responseModel.error ?.let {  continuation.resume(null)}
        }
    }
}
