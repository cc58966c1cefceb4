/*
 * Decodes a raw GetPrivacy reply string and relays it to an Rx emitter: a decoded result is
 * emitted and completes the stream, and a decoded error fails it. A null string, a null parse or a
 * thrown exception falls back to a model carrying EndpointError.requestDecodeError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetPrivacy
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetPrivacyResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val emitter: ObservableEmitter<GetPrivacy.Response>) :
  (String?) -> Unit {
  override fun invoke(responseData: String?) {
    try {
      val decodeError: ResponseModel<GetPrivacy.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
      val response: ResponseModel<GetPrivacy.Response> =
        responseData?.let { controller.core.json.adapter<ResponseModel<GetPrivacy.Response>>(GetPrivacyDecodeResponseTypeToken().type).fromJson(responseData) } ?: decodeError
      response.result?.let {
        emitter.onNext(it)
        emitter.onComplete()
      }
      // This check runs even after onComplete. In that case tryOnError returns false rather than
      // passing the error to the global handler, so a model with both fields set does not crash.
      response.error?.let { emitter.tryOnError(it) }
    } catch (e: Exception) {
      // The last argument is false only when the request is PostEndpointErrors itself.
      Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
      val error: ResponseModel<GetPrivacy.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
      error.result?.let {
        emitter.onNext(it)
        emitter.onComplete()
      }
      error.error?.let { emitter.tryOnError(it) }
    }
  }
}
