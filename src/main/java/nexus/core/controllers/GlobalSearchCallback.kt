/*
 * Turns the outcome of an OkHttp call for a global search into signals on an RxJava emitter. A
 * transport failure, an unreadable body, an HTTP error status, a null decode or any decoding
 * exception each becomes a ResponseModel carrying EndpointError.requestNetworkError, while a
 * decoded model is forwarded as it is. Every path checks the model the same way: a present result
 * goes out through onNext and then onComplete, and a present error goes through tryOnError.
 * tryOnError does nothing once the stream has terminated, so an error that follows a completed
 * result is dropped instead of thrown.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.GlobalSearch
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GlobalSearchCallback(private val networkController: NetworkController,
								   private val request: EndpointRequestType<*, *>,
								   private val emitter: ObservableEmitter<GlobalSearch.Response>) : Callback {

	override fun onFailure(call: Call, e: IOException) {
		Logger.log("${networkController.tag}:onFailure", e, true)
		val response: ResponseModel<GlobalSearch.Response> = ResponseModel(method = request.method,
																   id = request.id,
																   version = request.version,
																   error = EndpointError.requestNetworkError)
		response.result?.let {
			emitter.onNext(it)
			emitter.onComplete()
		}

		response.error?.let {
			emitter.tryOnError(it)
		}
	}

	override fun onResponse(call: Call, response: Response) {
		// Reading the body can throw IOException. That case is handed to onFailure, and the method
		// returns at once so that only one set of signals is attempted.
		val responseBody: String? = try {
			response.body?.string()
		} catch (e: IOException) {
			onFailure(call, e)
			return
		}
		Logger.log(networkController.tag, "responseBody: $responseBody")
		// A non-success status or a missing body is never decoded and falls to the else branch
		// with the network error.
		if (response.isSuccessful && responseBody != null) {
			try {
				val resType = GlobalSearchResponseToken().type
				val adapter = networkController.core.json.adapter<Any>(resType)
				// The cast to a nullable model is unchecked because of generic erasure. Any
				// exception from the adapter or the cast is caught below, logged under the decode
				// tag and mapped to the network error.
				val responseModel = adapter.fromJson(responseBody) as ResponseModel<GlobalSearch.Response>?
				if (responseModel != null) {
					responseModel.result?.let {
						emitter.onNext(it)
						emitter.onComplete()
					}

					responseModel.error?.let {
						emitter.tryOnError(it)
					}
				} else {
					// A body that decodes to null is reported the same way as a transport failure.
					val errorResponse: ResponseModel<GlobalSearch.Response> = ResponseModel(request.method,
																				request.id,
																				request.version,
																				error = EndpointError.requestNetworkError)
					errorResponse.result?.let {
						emitter.onNext(it)
						emitter.onComplete()
					}

					errorResponse.error?.let {
						emitter.tryOnError(it)
					}
				}

			} catch (e: Exception) {
				Logger.log("${networkController.tag}:decode", e, true)
				val errorResponse: ResponseModel<GlobalSearch.Response> = ResponseModel(request.method,
																			request.id,
																			request.version,
																			error = EndpointError.requestNetworkError)
				errorResponse.result?.let {
					emitter.onNext(it)
					emitter.onComplete()
				}

				errorResponse.error?.let {
					emitter.tryOnError(it)
				}
			}
		} else {
			val errorResponse: ResponseModel<GlobalSearch.Response> = ResponseModel(request.method,
																		request.id,
																		request.version,
																		error = EndpointError.requestNetworkError)
			errorResponse.result?.let {
				emitter.onNext(it)
				emitter.onComplete()
			}

			errorResponse.error?.let {
				emitter.tryOnError(it)
			}
		}
	}
}
