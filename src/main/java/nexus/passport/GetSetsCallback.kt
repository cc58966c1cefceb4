/*
 * Turns an OkHttp reply to a DocumentGetSets request into RxJava emissions. A parsed reply is used
 * as it stands. A transport failure, a non-success status, a missing body, a null parse result or
 * a parse exception each fall back to a model built from the request's method, id and version with
 * the network error. From whichever model results, a result is emitted and then completion
 * follows, and an error goes through tryOnError.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.DocumentGetSets

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetSetsCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<DocumentGetSets.Response>
) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    Logger.log("${networkController.TAG}:onFailure", e, true)
    ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
        version = request.version, error = EndpointError.requestNetworkError).apply {

      result?.let {
        emitter.onNext(it)
        emitter.onComplete()
      }

      error?.let {
        // tryOnError skips the global RxJava error handler when the subscriber has already
        // disposed, so a late failure is dropped instead of raised.
        emitter.tryOnError(it)
      }
    }
  }

  override fun onResponse(call: Call, response: Response) {
    // The body can be read only once, so it is kept as a string for both logging and parsing.
    val responseBody = response.body?.string()
    Logger.log(networkController.TAG, "responseBody: $responseBody")
    // The isSuccessful check needs both a success status and a body before parsing is tried.
    if (response.isSuccessful && responseBody != null) {
      try {
        networkController.core.json.adapter<ResponseModel<DocumentGetSets.Response>>(
            GetSetsCallbackResponseType().type).fromJson(responseBody)?.apply {
          result?.let {
            emitter.onNext(it)
            emitter.onComplete()
          }
          error?.let {
            emitter.tryOnError(it)
          }
        } ?: ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
            version = request.version, error = EndpointError.requestNetworkError).apply {

          result?.let {
            emitter.onNext(it)
            emitter.onComplete()
          }
          error?.let {
            emitter.tryOnError(it)
          }
        }
      } catch (ex: Exception) {
        // Decode failures are reported with the same network error as transport failures, not with
        // a separate decode error.
        Logger.log("${networkController.TAG}:decode", ex, true)
        ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
            version = request.version, error = EndpointError.requestNetworkError).apply {

          result?.let {
            emitter.onNext(it)
            emitter.onComplete()
          }
          error?.let {
            emitter.tryOnError(it)
          }
        }
      }
    } else {
      ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
          version = request.version, error = EndpointError.requestNetworkError).apply {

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
