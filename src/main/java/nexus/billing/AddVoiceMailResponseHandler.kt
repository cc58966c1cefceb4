/*
 * Decodes a raw response string for an add-voice-mail request and resumes a coroutine with the
 * AddVoiceMail.Response or null. It is a function object of type (String?) -> Unit, so whatever
 * delivers the response calls it directly with the body text. A missing string, a value that does
 * not cast to ResponseModel, or any exception falls back to a model carrying
 * EndpointError.requestDecodeError. That model goes through the same result-then-error checks as a
 * decoded one.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class AddVoiceMailResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val continuation: CancellableContinuation<AddVoiceMail.Response?>) : (String?) -> Unit {
    override operator fun invoke(responseData: String?) {
        try {
            // Created before any decoding as the fallback for the null-data and failed-cast paths.
            // It uses requestDecodeError, unlike the network-error model in AddVoiceMailCallback.
            val response: ResponseModel<AddVoiceMail.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

            if (responseData != null) {
                val resType = AddVoiceMailResponseToken().type
                val responseAdapter: JsonAdapter<Any> = controller.core.json.adapter(resType)
                // The cast confirms only a ResponseModel instance. The AddVoiceMail.Response type
                // argument is erased and is not checked here.
                val decodedResponse: ResponseModel<AddVoiceMail.Response>? = responseAdapter.fromJson(responseData) as? ResponseModel<AddVoiceMail.Response>
                if (decodedResponse == null) {
                    response.result?.let {
                        continuation.resumeWith(Result.success(it))
                    }

                    response.error?.let {
                        continuation.resumeWith(Result.success(null))
                    }
                } else {
                    decodedResponse.result?.let {
                        continuation.resumeWith(Result.success(it))
                    }

                    // A decoded model with neither result nor error still resumes, with null, so
                    // the waiting coroutine is not left suspended.
                    if (decodedResponse.result == null && decodedResponse.error == null) {
                        continuation.resumeWith(Result.success(null))
                    }

                    decodedResponse.error?.let {
                        continuation.resumeWith(Result.success(null))
                    }
                }
            } else {
                response.result?.let {
                    continuation.resumeWith(Result.success(it))
                }

                response.error?.let {
                    continuation.resumeWith(Result.success(null))
                }
            }
        } catch (ex: Exception) {
            // The final argument is false only when the failing request is the PostEndpointErrors
            // method itself.
            controller.TAG.let { tag ->
                Logger.log(tag, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            }

            // Built again inline with apply because the earlier fallback is scoped inside the try
            // block. It then gets the same two checks.
            ResponseModel<AddVoiceMail.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError).apply {
                this.result?.let {
                    continuation.resumeWith(Result.success(it))
                }

                this.error?.let {
                    continuation.resumeWith(Result.success(null))
                }
            }
        }
    }
}
