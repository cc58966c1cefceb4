/*
 * Function object that takes a raw response string and settles the emitter from it. It starts from
 * a model carrying requestDecodeError and uses the decoded model instead only when the string is
 * non-null and decoding returns non-null. The chosen model then drives the usual path: a result
 * leads to the local update and success, and an error goes to tryOnError.
 */
package nexus.contact

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.contact.methods.ContactSynchronization
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Decodes the raw contact update response; a missing or undecodable body is reported as a decode error.
 */
class ResponseDecodeHandler(
	private val request: EndpointRequestType<*, *>,
	private val controller: NetworkController,
	private val emitter: ObservableEmitter<Boolean>,
	private val params: ContactSynchronization.ContactParams
): (String?) -> Unit {
	override fun invoke(result: String?) {
		try {
			ResponseModel<ContactSynchronization.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				error = EndpointError.requestDecodeError
			).run {
				// Example: a null string, or a body that decodes to null, keeps the
				// requestDecodeError model. A decoded body with a result writes the contact and
				// emits true.
				result?.let {
					val javaObjectType = ResponseTypeToken().type
					(controller.core.json.adapter<ResponseModel<ContactSynchronization.Response>>(javaObjectType).fromJson(it) ?: this)
				} ?: this
			}.apply {
				this.result?.also {
					NCPCore.instance.database.run(UpdateContactLocalAction(params))
				}?.also {
					emitter.onNext(true)
					emitter.onComplete()
				}
				this.error?.also { emitter.tryOnError(it) }
			}
		} catch (e: Exception) {
			// The last argument is false only when the request is PostEndpointErrors itself.
			Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
			// The fallback model is built again here because the one in the try block is out of
			// scope; this branch covers malformed JSON thrown by fromJson.
			ResponseModel<ContactSynchronization.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				error = EndpointError.requestDecodeError
			).apply {
				this.result?.also {
					NCPCore.instance.database.run(UpdateContactLocalAction(params))
				}?.also {
					emitter.onNext(true)
					emitter.onComplete()
				}
				this.error?.also { emitter.tryOnError(it) }
			}
		}
	}
}
