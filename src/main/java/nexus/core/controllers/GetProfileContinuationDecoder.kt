/*
 * Resumes a suspended GetProfile call with the decoded reply string, using the socket response
 * type token. A null string or a null parse resumes it with a requestDecodeError model. A thrown
 * exception is logged and resumes it with that same error.
 */
package nexus.core.controllers

import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

class GetProfileContinuationDecoder(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>>) :
  (String?) -> Unit {
  override fun invoke(json: String?) {
    try {
      val error: ResponseModel<GetProfile.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
      // Decoding runs while resume's argument is built, so a parse exception is thrown before the
      // continuation is resumed, and the catch block can still resume it once.
      continuation.resume(
        json?.let { controller.core.json.adapter<ResponseModel<GetProfile.Response>>(GetProfileSocketResponseTypeToken().type).fromJson(json) } ?: error
      )
    } catch (e: Exception) {
      Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
      continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError))
    }
  }

}
