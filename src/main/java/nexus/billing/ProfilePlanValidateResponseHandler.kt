/*
 * Turns the raw string reply to a profile plan validation request into the outcome of a suspended
 * coroutine. The string is decoded into a ResponseModel using the type from
 * ProfilePlanValidateResponseTypeToken. A missing string or a null decode becomes a model carrying
 * requestDecodeError. A model without an error resumes the continuation with its result, which may
 * be null. A model with an error is logged and resumes the continuation with an Exception that
 * carries the error message.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Implements (String?) -> Unit, so an instance can be passed wherever a string callback is
 * expected; the continuation it holds may be resumed only once.
 */
internal class ProfilePlanValidateResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val continuation: CancellableContinuation<ProfilePlanValidate.Response?>)
    : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val response = if (responseData != null) {
                controller.core.json.adapter<ResponseModel<ProfilePlanValidate.Response>>(ProfilePlanValidateResponseTypeToken().type).fromJson(responseData) ?: ResponseModel<ProfilePlanValidate.Response>(request.method,request.id,request.version, error = EndpointError.requestDecodeError)
            } else {
                ResponseModel<ProfilePlanValidate.Response>(request.method,request.id,request.version, error = EndpointError.requestDecodeError)
            }
            if (response.error == null) {
                continuation.resume(response.result)
            }
            if (response.error != null) {
                Logger.log("requestProfilePlanValidate", response.error!!)
                continuation.resumeWithException(Exception(response.error?.message))
            }
        } catch (ex: Exception) {
            // Any exception thrown while decoding or resuming lands here and is logged; the last
            // argument is false only when the request is itself the PostEndpointErrors method.
            Logger.log(this.controller.TAG,ex.message ?: ex.toString(),request.method,request.method != PostEndpointErrors.method)
            val response = ResponseModel<ProfilePlanValidate.Response>(request.method,request.id,request.version, error = EndpointError.requestDecodeError)
            response.result?.let {
                continuation.resume(it)
            }
            // The substitute model always carries requestDecodeError, so this branch fails the
            // caller with an Exception instead of returning a value.
            if (response.error != null) {
                Logger.log("requestProfilePlanValidate", response.error!!)
                continuation.resumeWithException(Exception(response.error?.message))
            }
        }
    }
}
