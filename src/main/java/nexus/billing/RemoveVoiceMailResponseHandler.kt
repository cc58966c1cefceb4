/*
 * Handles the string reply for the remove voice mail request and resumes a suspended coroutine
 * with the decoded result. Decoding uses RemoveVoiceMailResponseTypeToken2, and a null string or a
 * null decode becomes a model with requestDecodeError. Unlike the profile plan handler, errors
 * never reach the caller as exceptions. Any model without a result, including one that carries an
 * error, resumes the continuation with null.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

internal class RemoveVoiceMailResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val continuation: CancellableContinuation<RemoveVoiceMail.Response?>)
    : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val response = if (responseData != null) {
                controller.core.json.adapter<ResponseModel<RemoveVoiceMail.Response>>(RemoveVoiceMailResponseTypeToken2().type).fromJson(responseData)
                    ?: ResponseModel<RemoveVoiceMail.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestDecodeError
                    )
            } else {
                ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestDecodeError)
            }
            // Exactly one of these two branches runs for a given model: a present result resumes
            // with that result, and an absent one resumes with null.
            response.result?.let {
                continuation.resume(it)
            }
            if (response.result == null) {
                continuation.resume(null)
            }
        } catch (ex: Exception) {
            // Decode exceptions are logged with a flag that is false only for the
            // PostEndpointErrors method, then answered with null like every other failure.
            Logger.log(this.controller.TAG,ex.message ?: ex.toString(),request.method,request.method != PostEndpointErrors.method)
            val response = ResponseModel<RemoveVoiceMail.Response>(request.method,request.id,request.version, error = EndpointError.requestDecodeError)
            response.result?.let {
                continuation.resume(it)
            }
            if (response.error != null) {
                continuation.resume(null)
            }
        }
    }
}
