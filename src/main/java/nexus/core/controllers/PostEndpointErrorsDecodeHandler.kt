/*
 * Decodes a raw response string for the endpoint-error report and logs any error it finds; nothing
 * is returned or emitted. Null input, a null decode result and a thrown exception all resolve to
 * requestDecodeError, which is written with Log.e.
 */
package nexus.core.controllers

import android.util.Log
import com.squareup.moshi.JsonAdapter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class PostEndpointErrorsDecodeHandler(
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
) :  (String?) -> Unit {

    override fun invoke(data : String?) {
        try {
            val errorResponse = ResponseModel<PostEndpointErrors.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError)
            // When data is null, no adapter is created and the fallback error is logged directly.
            val response = if (data != null) {
                val resType = PostEndpointErrorsResponseTypeSecond()
                // The TypeToken supplies the full generic Type so Moshi builds an adapter for
                // ResponseModel<PostEndpointErrors.Response>.
                val jsonAdapter: JsonAdapter<ResponseModel<PostEndpointErrors.Response>> = controller.core.json.adapter(resType.type)
                jsonAdapter.fromJson(data) ?: errorResponse
            } else {
                errorResponse
            }
            response.result?.let {
            }
            response.error?.let {
                Log.e("TAG", "postEndpointErrors: ${it.message}")
            }
        } catch (e: Exception) {
            // Failures of the error-reporting endpoint itself are not reported again
            Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            // errorResponse from the try block is not in scope here, so an equal model is rebuilt.
            val response = ResponseModel<PostEndpointErrors.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError)
            response.result?.let {
            }
            response.error?.let {
                Log.e("TAG", "postEndpointErrors: ${it.message}")
            }
        }
    }
}
