/*
 * Decodes a raw delete-contact reply and settles an RxJava emitter instead of a coroutine. It
 * follows the coroutine decoder: a requestDecodeError model is the default, a decoded result hands
 * DeleteContactAction with the local id and emitter to the database runner, and an error is sent
 * through tryOnError. Exceptions thrown while decoding are logged and turned into a
 * requestDecodeError.
 */
package nexus.contact

import io.reactivex.rxjava3.core.ObservableEmitter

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
 * @param controller The network controller instance.
 * @param localId The local id of the delete.
 * @param emitter Observable emitter to complete or error.
 */
class DeleteContactDecoder(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val localId: String,
    private val emitter: ObservableEmitter<Boolean>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {
            // With no text, or with text that decodes to null, this default reaches the error
            // branch below.
            var response: ResponseModel<DeleteContact.Response> = ResponseModel(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            responseData?.let {
                val type = DeleteContactSyncResponseType().type
                val jsonAdapter = this.controller.core.json.adapter<ResponseModel<DeleteContact.Response>>(type)
                response = jsonAdapter.fromJson(it) ?: response
            }

            // The emitter is passed on to the database action for the success path.
            if (response.result != null) {
                NCPCore.instance.database.run(
                    DeleteContactAction(
                        localId = localId,
                        emitter = emitter
                    )
                )
            }

            // tryOnError delivers the error only if the subscriber has not disposed, and otherwise
            // returns false instead of sending it to the global RxJava error handler.
            response.error?.let { error ->
                this.emitter.tryOnError(error)
            }
        } catch (ex: Exception) {
            // Same logging as the coroutine decoder: the last flag is false when the request is
            // PostEndpointErrors.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            var response: ResponseModel<DeleteContact.Response> = ResponseModel(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            if (response.result != null) {
                NCPCore.instance.database.run(
                    DeleteContactAction(
                        localId = localId,
                        emitter = emitter
                    )
                )
            }

            response.error?.let { error ->
                this.emitter.tryOnError(error)
            }
        }

    }

}
