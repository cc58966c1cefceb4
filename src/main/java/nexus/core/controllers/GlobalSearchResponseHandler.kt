/*
 * Decodes a raw global-search reply string and reports it to an RxJava emitter, and is used as a
 * plain (String?) -> Unit function. The model starts out carrying requestDecodeError, so a null
 * string or a null decode leaves that error in place, while a decoded model replaces it. Any
 * exception during decoding is logged and is then reported as requestDecodeError as well.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.GlobalSearch
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GlobalSearchResponseHandler(private val request: EndpointRequestType<*, *>,
								  private val networkController: NetworkController,
								  private val emitter: ObservableEmitter<GlobalSearch.Response>) : (String?) -> Unit {

	override fun invoke(responseData: String?) {
		try {
			var response: ResponseModel<GlobalSearch.Response> = ResponseModel(request.method,
																	   request.id,
																	   request.version,
																	   error = EndpointError.requestDecodeError)
			responseData?.let {
				val resType = GlobalSearchResponseToken().type
				val adapter = networkController.core.json.adapter<Any>(resType)
				// The cast is unchecked under erasure. If the adapter returns something other than
				// this model type, the cast throws, and the catch below handles it.
				val responseModel = adapter.fromJson(responseData) as ResponseModel<GlobalSearch.Response>?
				response = responseModel ?: response
			}

			response.result?.let {
				emitter.onNext(it)
				emitter.onComplete()
			}

			response.error?.let {
				emitter.tryOnError(it)
			}
		} catch (e: Exception) {
			// The final logging argument is false only when the request is the PostEndpointErrors
			// method, and true for every other method.
			Logger.log(networkController.tag, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
			var response: ResponseModel<GlobalSearch.Response> = ResponseModel(request.method,
																	   request.id,
																	   request.version,
																	   error = EndpointError.requestDecodeError)
			response.result?.let {
				emitter.onNext(it)
				emitter.onComplete()
			}

			response.error?.let {
				emitter.tryOnError(it)
			}
		}
	}
}
