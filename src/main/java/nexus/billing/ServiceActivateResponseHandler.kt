/*
 * Decodes a JSON string for a service-activation request into a ResponseModel and resumes the
 * suspended caller with it. A null input, a decode result of null and a thrown exception all
 * produce a requestDecodeError model that carries the request's method, id and version. Because it
 * is a (String?) -> Unit, it can be handed to any code that delivers a nullable response string.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

internal class ServiceActivateResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanServiceActivate.Response>>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {
            // The shared fallback is created before decoding so the two null cases above resume
            // with one identical model.
            val errorResponse: ResponseModel<ProfilePlanServiceActivate.Response> =
                ResponseModel(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            if (responseData != null) {
                val jsonAdapter: JsonAdapter<ResponseModel<ProfilePlanServiceActivate.Response>> =
                    networkController.core.json.adapter(ServiceActivateResponseType().type)
                val responseModel: ResponseModel<ProfilePlanServiceActivate.Response> =
                    jsonAdapter.fromJson(responseData) ?: errorResponse
                continuation.resume(responseModel)
            } else {
                continuation.resume(errorResponse)
            }
        } catch (exception: Exception) {
            // Decoding exceptions land here. The flag passed last is true for every method except
            // PostEndpointErrors.method.
            Logger.log(
                networkController.TAG,
                exception.message ?: "$exception",
                request.method,
                request.method != PostEndpointErrors.method
            )
            val errorResponse: ResponseModel<ProfilePlanServiceActivate.Response> =
                ResponseModel(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            continuation.resume(errorResponse)
        }
    }
}
