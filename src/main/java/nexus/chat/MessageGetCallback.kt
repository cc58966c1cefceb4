/*
 * OkHttp callback for a message fetch that resumes the coroutine continuation with a ResponseModel
 * and not with an exception. A network failure, a status outside the success range, a missing
 * body, a body that decodes to null and a decode exception each resume with a model carrying
 * requestNetworkError. Only a successfully decoded body is passed through as it is. The body is
 * read once, then logged before decoding.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MessageGetCallback(
	private val network: NetworkController,
	private val request: EndpointRequestType<*, *>,
	private val continuation: CancellableContinuation<ResponseModel<GetMessage.Response>>,
): Callback {
	override fun onFailure(call: Call, e: IOException) {
		Logger.log(network.TAG+":onFailure", e, true)
		val result = ResponseModel<GetMessage.Response>(
			method = request.method,
			id = request.id,
			version = request.version,
			result = null,
			error = EndpointError.requestNetworkError
		)
		// A CancellableContinuation takes one resume; a second resume would throw
		// IllegalStateException.
		continuation.resume(result)
	}

	override fun onResponse(call: Call, response: Response) {
		// string() reads the body to the end and closes it, so the single string is reused for
		// both logging and decoding.
		val responseBody = response.body?.string()
		Logger.log(network.TAG, "responseBody: $responseBody")
		// isSuccessful means a status from 200 to 299. A 404, for example, resumes with
		// requestNetworkError even when it has a body.
		when (response.isSuccessful && responseBody != null) {
			true -> {
				try {
					val type = MessageGetResponseToken().type
					val jsonAdapter: JsonAdapter<ResponseModel<GetMessage.Response>> = network.core.json.adapter(type)
					// A body of the JSON literal null gives null here, while malformed JSON throws
					// into the catch below.
					val decoded = jsonAdapter.fromJson(responseBody)
					when (decoded != null) {
						true -> {
							continuation.resume(decoded)
						}
						false -> {
							val result = ResponseModel<GetMessage.Response>(
								method = request.method,
								id = request.id,
								version = request.version,
								result = null,
								error = EndpointError.requestNetworkError
							)
							continuation.resume(result)
						}
					}
				} catch (ex: Exception) {
					// Decode failures here are reported as requestNetworkError, unlike the
					// response handlers, which use requestDecodeError.
					Logger.log(network.TAG+":decode", ex, true)
					val result = ResponseModel<GetMessage.Response>(
						method = request.method,
						id = request.id,
						version = request.version,
						result = null,
						error = EndpointError.requestNetworkError
					)
					continuation.resume(result)
				}
			}
			false -> {
				val result = ResponseModel<GetMessage.Response>(
					method = request.method,
					id = request.id,
					version = request.version,
					result = null,
					error = EndpointError.requestNetworkError
				)
				continuation.resume(result)
			}
		}
	}
}
