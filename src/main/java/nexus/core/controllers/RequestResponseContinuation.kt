/*
 * Bridges an OkHttp callback to a suspended coroutine by resuming its continuation with a
 * ResponseModel. Each of these resumes it with a requestNetworkError model carrying the request's
 * method, id and version: a transport failure, a non-2xx status, a missing body, a null decode
 * result or a decode exception. The coroutine therefore sees an error value rather than an
 * exception. Only a decoded non-null model from a 2xx reply passes through as is.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

class RequestResponseContinuation(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<*>>,
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, send = true)
        val error = ResponseModel<NetworkObject>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        continuation.resume(error)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body string is read once and reused for the log line and for decoding.
        val responseData = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseData")

        if (response.isSuccessful && responseData != null) {
            try {
                // The anonymous TypeToken subclass keeps the ResponseModel<*> generic type, which
                // is what the controller's JSON adapter decodes into.
                val type = object : TypeToken<ResponseModel<*>>() {}.type
                val adapter = controller.core.json.adapter<ResponseModel<*>>(type)
                val result = adapter.fromJson(responseData)

                // A null decode result is mapped to the same network error value, since the
                // continuation expects a non-null ResponseModel.
                if (result != null) {
                    continuation.resume(result)
                } else {
                    val error = ResponseModel<NetworkObject>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    continuation.resume(error)
                }
            } catch (ex: Exception) {
                Logger.log("${controller.TAG}:decode", ex, send = true)
                val error = ResponseModel<NetworkObject>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                continuation.resume(error)
            }
        } else {
            val error = ResponseModel<NetworkObject>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            continuation.resume(error)
        }
    }
}
