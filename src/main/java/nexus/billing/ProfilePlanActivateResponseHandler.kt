/*
 * Decodes a raw reply string for profile-plan activation and resumes the waiting coroutine with
 * the whole ResponseModel, so callers can inspect both result and error. It starts from a model
 * holding requestDecodeError. That model is swapped for the parsed one when the string is present
 * and the adapter returns non-null. Any exception thrown by parsing is logged and turned into the
 * same decode-error model before resuming.
 */
package nexus.billing

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class ProfilePlanActivateResponseHandler(

    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanActivate.Response>?>

) : ((String?) -> Unit) {

    override fun invoke(responseData: String?) {

        try {

            var response: ResponseModel<ProfilePlanActivate.Response> =
                ResponseModel<ProfilePlanActivate.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError
                )

            // Decoding uses the Alt response type token, and a null string or a null adapter
            // result keeps the decode-error default.
            response = responseData?.let { data ->
                controller.core.json.adapter<ResponseModel<ProfilePlanActivate.Response>>(ProfilePlanActivateResponseTypeAlt().type)
                    .fromJson(data)
            } ?: response

            // Unlike the voice-mail handler, the whole model is passed on here, error included.
            continuation.resume(response)

        } catch (exception: Exception) {

            // The final flag is false only when this request's method equals
            // PostEndpointErrors.method.
            Logger.log(
                controller.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            val response: ResponseModel<ProfilePlanActivate.Response> =
                ResponseModel<ProfilePlanActivate.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError
                )

            continuation.resume(response)

        }

    }

}
