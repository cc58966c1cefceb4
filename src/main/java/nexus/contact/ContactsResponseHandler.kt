/*
 * Resumes a suspended coroutine with the contact-synchronization response decoded from raw
 * response text. A null text, a null decode result or any thrown exception all resume with a
 * fallback ResponseModel. That fallback carries the request's method, id and version plus
 * requestDecodeError, so callers get a value rather than an exception.
 */
package nexus.contact

import kotlinx.coroutines.CancellableContinuation
import nexus.contact.methods.ContactSynchronization
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ContactsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ContactSynchronization.Response>>
): (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val default = ResponseModel<ContactSynchronization.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            // Decoding goes through the controller's JSON adapter, using ContactsResponseToken to
            // supply the full generic type.
            val response = if (responseData == null) default else controller.core.json
                .adapter<ResponseModel<ContactSynchronization.Response>>(ContactsResponseToken().type).fromJson(responseData)
            // fromJson can return null, for example for the JSON literal null, so the fallback is
            // used then too.
            continuation.resumeWith(Result.success(response ?: default))
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is itself
            // PostEndpointErrors.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val default = ResponseModel<ContactSynchronization.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError)
            continuation.resumeWith(Result.success(default))
        }
    }
}
