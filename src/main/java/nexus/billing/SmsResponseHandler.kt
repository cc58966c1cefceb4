/*
 * Decodes a raw response string for a profile plan service SMS request and resumes the awaiting
 * continuation with its Response, or with null. Instances are invoked as a function with the
 * string, and they share the continuation with SmsTimeoutTask. Unlike ForwardingResponseHandler,
 * this handler writes nothing to the database before resuming.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

/** Handles the response from the server. */
internal class SmsResponseHandler (
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val continuation: CancellableContinuation<ProfilePlanServiceSMS.Response?>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Null input and a body that decodes to null both map to requestDecodeError; only a
            // thrown parse error goes to the catch block.
            val responseModel = responseData?.let {
                networkController.core.json.adapter<ResponseModel<ProfilePlanServiceSMS.Response>>(SmsResponseType2().type)
                    .fromJson(it) ?: ResponseModel<ProfilePlanServiceSMS.Response>(
                    method = request.method,
                    version = request.version,
                    id = request.id,
                    error = EndpointError.requestDecodeError
                )
            } ?: ResponseModel<ProfilePlanServiceSMS.Response>(
                method = request.method,
                version = request.version,
                id = request.id,
                error = EndpointError.requestDecodeError
            )
            // Any model without a result, with or without an error, resumes with null.
            responseModel.result?.let { continuation.resume(it)} ?: continuation.resume(null)
        } catch (e : Exception){
            // The final flag is false only for the PostEndpointErrors method.
            Logger.log(networkController.TAG,e.message?:e.toString(),
                request.method,
                request.method != PostEndpointErrors.method)
            val responseModel = ResponseModel<ProfilePlanServiceSMS.Response>(
                method = request.method,
                version = request.version,
                id = request.id,
                error = EndpointError.requestDecodeError
            )
            responseModel.result?.let {  continuation.resume(it)}
            responseModel.error ?.let {  continuation.resume(null)}
        }
    }
}
