/*
 * Delivers a raw JSON reply to a DocumentGetSets request to an RxJava emitter. It starts from a
 * model holding the request's method, id and version with a decode error. When the payload is
 * present and parses to a non-null value, the parsed reply replaces that model. It then emits a
 * result followed by completion, or passes an error to tryOnError. Any exception while parsing or
 * emitting is logged and answered with the same decode-error model.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.DocumentGetSets

class GetSetsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<DocumentGetSets.Response>
) : (String?) -> Unit {
  override fun invoke(responseData: String?) {
    try {
      // Falls back to a decode error when there is no payload or it cannot be parsed
      var response = ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
          version = request.version, error = EndpointError.requestDecodeError)
      responseData?.let {
        response = networkController.core.json.adapter<ResponseModel<DocumentGetSets.Response>>(
            GetSetsResponseTypeToken().type).fromJson(it) ?: response
      }

      response.result?.let {
        emitter.onNext(it)
        emitter.onComplete()
      }

      response.error?.let {
        emitter.tryOnError(it)
      }
    } catch (ex: Exception) {
      // The last argument is false only when the failing request is itself a PostEndpointErrors
      // call.
      Logger.log(networkController.TAG, ex.message ?: ex.toString(), request.method,
          request.method != PostEndpointErrors.method)
      ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
          version = request.version, error = EndpointError.requestDecodeError).apply {

        result?.let {
          emitter.onNext(it)
          emitter.onComplete()
        }

        error?.let {
          emitter.tryOnError(it)
        }
      }
    }
  }
}
