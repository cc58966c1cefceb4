/*
 * Handles the OkHttp callbacks for the request that posts endpoint errors. Unlike the system-info
 * callback it has no emitter, so no caller receives the outcome. A successful result is dropped.
 * Any error is only written to the Android log, whether it comes from transport, a non-2xx status,
 * a null decode or a thrown decode exception. Each locally built error reuses the request's
 * method, id and version and carries requestNetworkError.
 */
package nexus.core.controllers

import android.util.Log
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PostEndpointErrorsCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
) : Callback {

    /**
     * The failure is logged twice: once through Logger with the exception, then through Log.e with
     * the error's message.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val response = ResponseModel<PostEndpointErrors.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError)
        // The result is ignored; only errors are logged
        response.result?.let {
        }
        response.error?.let {
            Log.e("TAG", "postEndpointErrors: ${it.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // `string()` consumes the body, so it is read once and reused for the log line and the
        // decode.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // A 500 response with a JSON body still fails isSuccessful and is logged as a network
        // error without being decoded.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = PostEndpointErrorsResponseType()
                // This uses PostEndpointErrorsResponseType, while the decode handler uses
                // PostEndpointErrorsResponseTypeSecond; both describe
                // ResponseModel<PostEndpointErrors.Response>.
                val jsonAdapter: JsonAdapter<ResponseModel<PostEndpointErrors.Response>> = controller.core.json.adapter(resType.type)
                val data = (jsonAdapter.fromJson(responseBody) ?: ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError)
                        )
                data.result?.let {
                }
                data.error?.let {
                    Log.e("TAG", "postEndpointErrors: ${it.message}")
                }
            } catch (e: Exception) {
                // Any exception from fromJson, such as malformed JSON, is logged here and turned
                // into requestNetworkError.
                Logger.log(controller.TAG + ":decode", e, true)
                val errorData = ResponseModel<PostEndpointErrors.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError)
                errorData.result?.let {
                }
                errorData.error?.let {
                    Log.e("TAG", "postEndpointErrors: ${it.message}")
                }
            }
        } else {
            // This branch covers a non-2xx status or a missing body.
            val errorData = ResponseModel<PostEndpointErrors.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError)
            errorData.result?.let {
            }
            errorData.error?.let {
                Log.e("TAG", "postEndpointErrors: ${it.message}")
            }
        }
    }
}
