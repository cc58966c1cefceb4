/*
 * Receives the HTTP outcome of an invite-contact request and turns it into emissions on an Rx
 * emitter. Each path builds or decodes a response model, emits its result through onNext, emits
 * its error through tryOnError, then calls onComplete. Transport failures, a non-2xx status, a
 * missing body, a null decode and a decode exception all become a request-network-error model.
 * With tryOnError, an error sent to an emitter that is already disposed is dropped rather than
 * raised elsewhere.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.InviteContact
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteContactResponseCallback(
	private val controller: NetworkController,
	private val request: EndpointRequestType<*, *>,
	private val emitter: ObservableEmitter<InviteContact.Response>
) : Callback {

	@Override
	override fun onFailure(call: Call, e: IOException) {
		Logger.log(controller.TAG + ":onFailure", e, true)
		ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
			result?.let { emitter.onNext(it) }
			error?.let { emitter.tryOnError(it) }
			emitter.onComplete()
		}
	}

	@Override
	override fun onResponse(call: Call, response: Response) {
		// The body can be read only once, so this string serves both the log line and the decode.
		val responseString = response.body?.string()
		Logger.log(controller.TAG, "responseBody: " + responseString.toString())
		// isSuccessful covers status codes 200 to 299, so a 404 with a body still takes the error
		// branch.
		if (response.isSuccessful && responseString != null) {
			try {
				val responseToken = InviteContactResponseToken().type
				val responseData = controller.core.json.adapter<Any>(responseToken).fromJson(responseString) as ResponseModel<InviteContact.Response>?
				if (responseData != null) {
					responseData.run {
						// If a model carries both a result and an error, onNext runs first. After
						// tryOnError, the emitter ignores the later onComplete.
						result?.let { emitter.onNext(it) }
						error?.let { emitter.tryOnError(it) }
						emitter.onComplete()
					}
				}
				else {
					ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
						result?.let { emitter.onNext(it) }
						error?.let { emitter.tryOnError(it) }
						emitter.onComplete()
					}
				}
			}
			catch (e: Exception) {
				Logger.log(controller.TAG + ":decode", e, true)
				ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
					result?.let { emitter.onNext(it) }
					error?.let { emitter.tryOnError(it) }
					emitter.onComplete()
				}
			}
		}
		else {
			ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
				result?.let { emitter.onNext(it) }
				error?.let { emitter.tryOnError(it) }
				emitter.onComplete()
			}
		}
	}
}
