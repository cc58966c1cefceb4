/*
 * Turns a raw reply string for the voice-mail request into a GetVoiceMail.Response and hands it to
 * a suspended coroutine through the continuation. The handler is a function object taking a
 * nullable string. It starts from a model holding requestDecodeError, replaces that model with the
 * parsed one when data is present, and resumes with the result payload or null. Any exception
 * thrown while parsing is logged, and the coroutine is then resumed from a fresh decode-error
 * model.
 */
package nexus.billing

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetVoiceMailResponseHandler(

    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<GetVoiceMail.Response?>

) : ((String?) -> Unit) {

    override fun invoke(responseData: String?) {

        try {

            var response: ResponseModel<GetVoiceMail.Response> =
                ResponseModel<GetVoiceMail.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError
                )

            // A null responseData skips parsing and keeps the decode-error default, and a null
            // adapter result falls back to that default too.
            response = responseData?.let { data ->
                controller.core.json.adapter<ResponseModel<GetVoiceMail.Response>>(GetVoiceMailResponseType().type)
                    .fromJson(data)
            } ?: response

            // Callers get only the payload, so a model with an error and no result, such as the
            // default, resumes with null.
            if (response.result != null) continuation.resume(response.result)
            else continuation.resume(null)

        } catch (exception: Exception) {

            // The final flag is false only when the failing request's method equals
            // PostEndpointErrors.method.
            Logger.log(
                controller.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            val response: ResponseModel<GetVoiceMail.Response> =
                ResponseModel<GetVoiceMail.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError
                )

            // This fresh model carries only the decode error, so only the error branch below can
            // resume the coroutine.
            if (response.result != null) continuation.resume(response.result)
            if (response.error != null) continuation.resume(null)

        }

    }
}
