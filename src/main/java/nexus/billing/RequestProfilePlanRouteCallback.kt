/*
 * Turns a raw route response string into a decoded response model, and resumes the continuation
 * with success on every path. Null input, a null decode and any exception all produce a model
 * carrying a request decode error instead. Callers therefore check the model's error rather than
 * catching an exception.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.Result

/**
 * Decodes the route response and resumes the continuation with it,
 * falling back to a decode error model.
 */
class RequestProfilePlanRouteCallback(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Any?>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so the null-input and null-decode cases share it. A body
            // holding only JSON null makes the adapter return null, which falls back to this
            // model.
            val decodeError = ResponseModel<ProfilePlanRoute.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError)
            val response = if (null != responseData) {
                controller.core.json.adapter<ResponseModel<ProfilePlanRoute.Response>?>(
                    ProfilePlanRouteResponseType().type).fromJson(
                    responseData)
                    ?: decodeError

            } else {
                decodeError
            }
            continuation.resumeWith(Result.success(response))
        } catch (e: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(
                controller.TAG,
                e.message
                    ?: "$e",
                request.method,
                request.method != PostEndpointErrors.method)
            val response = ResponseModel<ProfilePlanRoute.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError)
            continuation.resumeWith(Result.success(response))
        }
    }
}
