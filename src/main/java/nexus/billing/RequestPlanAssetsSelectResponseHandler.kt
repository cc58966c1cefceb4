/*
 * Decodes a response string, which may be null, into
 * ResponseModel<ProfilePlanAssetSelect.Response> and resumes the waiting coroutine once. Decoding
 * uses the RequestPlanAssetsSelectResponseType token. Any failure, including a decode exception,
 * comes back as requestDecodeError.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

internal class RequestPlanAssetsSelectResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<ProfilePlanAssetSelect.Response>>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {

            // This default is what a null input or a null adapter result resolves to.
            var modelObject = ResponseModel<ProfilePlanAssetSelect.Response>(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestDecodeError)

            if (responseData != null) {

                val modelType = RequestPlanAssetsSelectResponseType().type
                val modelAdapter = controller.core.json.adapter<ResponseModel<ProfilePlanAssetSelect.Response>>(modelType)

                modelObject = modelAdapter.fromJson(responseData) ?: modelObject

            }

            cancellableContinuation.resume(modelObject)

        } catch (error: Exception) {

            // The last logger argument is false only when the request being decoded is the
            // PostEndpointErrors method.
            Logger.log(controller.TAG, error.message ?: error.toString(), request.method, request.method != PostEndpointErrors.method)

            cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestDecodeError))

        }

    }

}
