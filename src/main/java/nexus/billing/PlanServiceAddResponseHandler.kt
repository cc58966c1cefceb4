/*
 * Turns raw response text into the result of a suspended ProfilePlanServiceAdd call and is invoked
 * as a function of a nullable String. Each outcome resumes the continuation once, either with the
 * decoded model or with a model that echoes the request's method, id and version and carries
 * EndpointError.requestDecodeError. The error model is used when the text is null, when it decodes
 * to null, or when decoding throws.
 */
package nexus.billing

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceAdd
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class PlanServiceAddResponseHandler(

    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    val continuation: CancellableContinuation<ResponseModel<ProfilePlanServiceAdd.Response>>

) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Built up front so that a null input and a null decode result fall back to the same
            // model.
            val decodeErrorResponse = ResponseModel<ProfilePlanServiceAdd.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            val response = responseData?.let {
            // The TypeToken subclass keeps the full generic type, so the adapter targets
            // ResponseModel of ProfilePlanServiceAdd.Response.
            val type = PlanServiceAddHandlerTypeToken().type
            controller.core.json.adapter<ResponseModel<ProfilePlanServiceAdd.Response>>(
                type
            )
                .fromJson(it)
        } ?: decodeErrorResponse
        continuation.resume(response)
        } catch (ex: Exception) {
            // The last argument is false only when the request's method equals
            // PostEndpointErrors.method.
            Logger.log(controller.TAG, ex.message ?: "$ex", request.method, request.method != PostEndpointErrors.method)
            continuation.resume(
                ResponseModel<ProfilePlanServiceAdd.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            )

        }

    }

}
