/*
 * Decodes a raw response string, passed in as a function call, into
 * ResponseModel<GetProfile.Response> with core.json and the UpdateProfilePlansResponseType type,
 * then resumes the continuation. A null input, a null decode and any thrown exception each resume
 * with a requestDecodeError model holding the request's method, id and version.
 * UpdateProfilePlansCallback reports requestNetworkError instead.
 */
package nexus.billing

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.GetProfile
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class UpdateProfilePlansDecodeListener(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>?>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {
            // Built before decoding so the null-input and null-decode paths share it.
            val defaultError = ResponseModel<GetProfile.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            if (responseData != null) {

                val type = controller.core.json.adapter<ResponseModel<GetProfile.Response>>(
                    UpdateProfilePlansResponseType().type
                )

                val decodeResponse = type.fromJson(
                    responseData
                )

                continuation.resume(decodeResponse ?: defaultError)
            } else {
                continuation.resume(defaultError)
            }
        } catch (e: Exception) {
            // The message falls back to the exception's text; the last flag is false only when the
            // failing request is PostEndpointErrors itself.
            Logger.log(controller.TAG, e.message ?: "$e", request.method, request.method != PostEndpointErrors.method)

            val defaultError = ResponseModel<GetProfile.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            continuation.resume(defaultError)
        }
    }
}
