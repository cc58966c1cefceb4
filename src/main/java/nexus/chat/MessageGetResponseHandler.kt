/*
 * Decodes a raw reply string for a message fetch and resumes the coroutine continuation with one
 * ResponseModel. That model is the decoded one when decoding yields a non-null value, and
 * otherwise a model carrying requestDecodeError. A null reply, a null decode and a thrown
 * exception all take the error path, so in each failure case the suspended caller receives a model
 * and not an exception.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class MessageGetResponseHandler(
	private val request: EndpointRequestType<*, *>,
	private val network: NetworkController,
	private val continuation: CancellableContinuation<ResponseModel<GetMessage.Response>>,
): Function1<String?, Unit> {
	override fun invoke(responseData: String?) {
		try {
			// Built up front and shared by both fallback branches below.
			val response = ResponseModel<GetMessage.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				result = null,
				error = EndpointError.requestDecodeError
			)
			when (responseData != null) {
				true -> {
					// response result
					val type = MessageGetResponseToken2().type
					val jsonAdapter: JsonAdapter<ResponseModel<GetMessage.Response>> = network.core.json.adapter(type)
					// The JSON literal null gives null here and resumes with the decode error,
					// while malformed JSON throws into the catch block.
					val adapterResponse = jsonAdapter.fromJson(responseData)
					when (adapterResponse != null) {
						true -> {
							continuation.resume(adapterResponse)
						}
						false -> {
							continuation.resume(response)
						}
					}
				}
				false -> {
					continuation.resume(response)
				}
			}
		} catch (ex: Exception) {
			// The last argument is false only when the failing request is PostEndpointErrors
			// itself.
			Logger.log(network.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
			val response = ResponseModel<GetMessage.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				result = null,
				error = EndpointError.requestDecodeError
			)
			continuation.resume(response)
		}
	}
}
