/*
 * Turns the OkHttp outcome of the contact update call into one signal on the RxJava emitter. A
 * transport failure, a non-2xx status, a missing body, a null decode and a decode exception each
 * build a ResponseModel carrying requestNetworkError. Every path, including a decoded reply,
 * reacts the same way: a non-null result runs UpdateContactLocalAction on the database and then
 * emits true and completes, while a non-null error goes to tryOnError.
 */
package nexus.contact

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.contact.methods.ContactSynchronization
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * HTTP callback for the contact update request; stores the contact locally once the server confirms it.
 */
class ContactUpdateCallback(
	private val controller: NetworkController,
	private val request: EndpointRequestType<*, *>,
	private val emitter: ObservableEmitter<Boolean>,
	private val params: ContactSynchronization.ContactParams
) : Callback {

	override fun onFailure(call: Call, e: IOException) {
		Logger.log("${controller.TAG}:onFailure", e, true)
		val response = ResponseModel<ContactSynchronization.Response>(
			method = request.method,
			id = request.id,
			version = request.version,
			error = EndpointError.requestNetworkError
		)
		// The chained also blocks run only while result is non-null, so the database write always
		// happens before onNext and onComplete.
		response.result
			?.also { NCPCore.instance.database.run(UpdateContactLocalAction(params)) }
			?.also {
				emitter.onNext(true)
				emitter.onComplete()
			}
		// tryOnError drops the error when the emitter is already disposed or terminated, instead
		// of sending it to the RxJava global handler. If result was also set, completion has
		// already happened and the error is dropped.
		response.error?.also { emitter.tryOnError(it) }
	}

	override fun onResponse(call: Call, response: Response) {
		// string() reads and closes the body, so it can be read only once; the text is kept for
		// both logging and decoding.
		val responseBody = response.body?.string()
		Logger.log(controller.TAG, "responseBody: $responseBody")
		// A non-2xx status or a missing body is reported as requestNetworkError, not as a decode
		// failure.
		if (!response.isSuccessful || responseBody == null) {
			val networkError = ResponseModel<ContactSynchronization.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				error = EndpointError.requestNetworkError
			)
			networkError.result
				?.also {
					NCPCore.instance.database.run(UpdateContactLocalAction(params))
				}
				?.also {
					emitter.onNext(true)
					emitter.onComplete()
				}
			networkError.error?.also { emitter.tryOnError(it) }
			// Returning here means the body is never parsed.
			return
		}

		try {
			// ResponseTypeToken supplies the full generic type, so the adapter can decode the
			// nested Response instead of an erased ResponseModel.
			val parsedResponse = controller.core.json.adapter<ResponseModel<ContactSynchronization.Response>>(
				ResponseTypeToken().type
			).fromJson(responseBody)
			// fromJson can return null, for example when the body is the JSON literal null; that
			// case falls back to the same network error.
			if (parsedResponse != null) {
				parsedResponse.result
					?.also {
						NCPCore.instance.database.run(UpdateContactLocalAction(params))
					}
					?.also {
						emitter.onNext(true)
						emitter.onComplete()
					}
				parsedResponse.error?.also { emitter.tryOnError(it) }
			} else {
				val decodeError = ResponseModel<ContactSynchronization.Response>(
					method = request.method,
					id = request.id,
					version = request.version,
					error = EndpointError.requestNetworkError
				)
				decodeError.result
					?.also {
						NCPCore.instance.database.run(UpdateContactLocalAction(params))
					}
					?.also {
						emitter.onNext(true)
						emitter.onComplete()
					}
				decodeError.error?.also { emitter.tryOnError(it) }
			}
		} catch (e: Exception) {
			// Malformed JSON and any other exception from adapter lookup or parsing are logged and
			// still reach the emitter as requestNetworkError.
			Logger.log("${controller.TAG}:decode", e, true)
			val decodeError = ResponseModel<ContactSynchronization.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				error = EndpointError.requestNetworkError
			)
			decodeError.result
				?.also {
					NCPCore.instance.database.run(UpdateContactLocalAction(params))
				}
				?.also {
					emitter.onNext(true)
					emitter.onComplete()
				}
			decodeError.error?.also { emitter.tryOnError(it) }
		}
	}
}
