/*
 * Bridges an OkHttp callback to a suspended GetProfile call, resuming the continuation once per
 * callback with either the decoded reply or an error model. Every failure path resumes with
 * EndpointError.requestNetworkError, never requestDecodeError: an I/O failure, a non-2xx status, a
 * missing body, a null parse or a decode exception.
 */
package nexus.core.controllers

import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import nexus.core.util.Logger

class GetProfileResponseContinuation(private val controller: NetworkController, private val request: EndpointRequestType<*, *>, private val continuation: CancellableContinuation<ResponseModel<GetProfile.Response>>) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    Logger.log(controller.TAG + ":" + "onFailure", e, true)
    continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
  }

  override fun onResponse(call: Call, response: Response) {
    // string() reads the whole body into memory and closes it, so the body cannot be read a second
    // time.
    val data: String? = response.body?.string()
    Logger.log(controller.TAG, "responseBody: " + data)
    // isSuccessful means a code from 200 to 299. A 404 with a JSON body still resumes with the
    // network error and is never decoded.
    if (response.isSuccessful && data != null) {
      try {
        continuation.resume(controller.core.json.adapter<ResponseModel<GetProfile.Response>>(GetProfileHttpResponseTypeToken().type).fromJson(data) ?: ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
      } catch (e: Exception) {
        Logger.log(controller.TAG + ":" + "decode", e, true)
        continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
      }
    } else continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError))
  }

}
