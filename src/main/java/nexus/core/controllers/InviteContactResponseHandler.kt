/*
 * Decodes reply text for an invite-contact request and pushes the outcome to an Rx emitter. The
 * emitter receives the result through onNext and any error through tryOnError, then onComplete. A
 * null reply, a null decode or an exception all become a request-decode-error model, so the
 * subscriber always gets a terminal signal. The exception path also logs the message, tagged with
 * the request's method.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.InviteContact
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class InviteContactResponseHandler(
	val request: EndpointRequestType<*, *>,
	private val controller: NetworkController,
	private val emitter: ObservableEmitter<InviteContact.Response>
) : Function1<String?, Unit> {
	override fun invoke(it: String?) {
		try {
			val responseError =
				ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
			val response = if (it != null) {
				// This handler decodes with the Alt token class, while the HTTP callback uses
				// InviteContactResponseToken. Both describe the same type.
				val responseToken = InviteContactResponseTokenAlt().type
				val responseModel: ResponseModel<InviteContact.Response>? = controller.core.json.adapter<Any>(responseToken).fromJson(
					it
				) as ResponseModel<InviteContact.Response>?
				responseModel ?: responseError
			} else {
				responseError
			}
			response.run {
				result?.let { emitter.onNext(it) }
				error?.let { emitter.tryOnError(it) }
				emitter.onComplete()
			}
		}
		catch (e: Exception) {
			// The last argument is false only when the failing request is a PostEndpointErrors
			// call.
			Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
			val responseError =
				ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
			responseError.run {
				result?.let { emitter.onNext(it) }
				error?.let { emitter.tryOnError(it) }
				emitter.onComplete()
			}
		}
	}
}
