/*
 * Decodes a raw delete-contact reply string and settles the waiting coroutine from it. A
 * requestDecodeError model is the default, and it is replaced only when text is present and the
 * json adapter returns a non-null model. A result then hands a DeleteContactAsyncAction to the
 * database runner, which resumes the continuation, while an error resumes it here with false. Any
 * exception during decoding is logged and answered with a fresh requestDecodeError model.
 */
package nexus.contact

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.contact.methods.DeleteContact
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Delete contact decoder.
 *
 * @param request The request endpoint model.
 * @param networkController The network controller instance.
 * @param localId The local contact id.
 * @param cancelable The cancellable continuation to resume on.
 * @param controller The contact controller instance.
 */
class DeleteContactAsyncDecoder(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val localId: String,
    private val cancelable: CancellableContinuation<Boolean>,
    private val controller: ContactController
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {
            // Starting from an error model means a null responseData and a null decode both end up
            // resuming with false.
            var response: ResponseModel<DeleteContact.Response> = ResponseModel(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            responseData?.let {
                val type = DeleteContactAsyncDecodeType().type
                val jsonAdapter = this.networkController.core.json.adapter<ResponseModel<DeleteContact.Response>>(type)
                // A decode that yields null keeps the default error model instead of replacing it
                // with null.
                response = jsonAdapter.fromJson(it) ?: response
            }

            // The action resumes the continuation with true after deleting locally, or with false
            // if the contact is missing or the delete throws.
            if (response.result != null) {
                NCPCore.instance.database.run(
                    DeleteContactAsyncAction(
                        localId = localId,
                        cancelable = cancelable,
                        controller = controller
                    )
                )
            }

            response.error?.let {
                this.cancelable.resume(false)
            }
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is itself PostEndpointErrors.
            Logger.log(
                networkController.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val response: ResponseModel<DeleteContact.Response> = ResponseModel(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            if (response.result != null) {
                NCPCore.instance.database.run(
                    DeleteContactAsyncAction(
                        localId = localId,
                        cancelable = cancelable,
                        controller = controller
                    )
                )
            }

            response.error?.let {
                this.cancelable.resume(false)
            }
        }

    }

}
