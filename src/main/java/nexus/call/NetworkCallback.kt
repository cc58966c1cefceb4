/*
 * Bridges an OkHttp asynchronous call to a suspended coroutine by resuming the supplied
 * continuation once with a response envelope. Only a successfully decoded body is passed through.
 * Every other outcome (transport failure, unreadable body, non-2xx status, null body, decoding
 * exception or null decode) becomes an envelope with the request's method, id and version and the
 * network error. The continuation is always resumed with Result.success, never with a thrown
 * exception.
 */
package nexus.call

import java.io.IOException

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NetworkCallback(
        private val networkController: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val continuation: CancellableContinuation<ResponseModel<NetworkObject?>>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        val response = ResponseModel<NetworkObject?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
        )
        // Resuming with success rather than failure lets the awaiting coroutine handle the network
        // error as ordinary data.
        continuation.resumeWith(Result.success(response))
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            // Reading the body can fail mid-stream; that path goes through onFailure, and the
            // early return keeps the continuation from being resumed a second time.
            onFailure(call, e)
            return
        }
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Only a 2xx status with a non-null body is decoded, so for example a 500 carrying a JSON
        // error body still resolves to requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            try {
                val responseType = PublicCallResponseType().type
                val adapter = networkController.core.json.adapter<ResponseModel<NetworkObject?>>(responseType)
                // If the adapter yields null, the network-error envelope is used instead of
                // resuming with null.
                val result = adapter.fromJson(responseBody) ?: ResponseModel<NetworkObject?>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                )
                continuation.resumeWith(Result.success(result))
            } catch (ex: Exception) {
                // Malformed JSON is logged and reported as a network error, not as a decode error.
                Logger.log(networkController.TAG + ":decode", ex, true)
                val result = ResponseModel<NetworkObject?>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                )
                continuation.resumeWith(Result.success(result))
            }
        } else {
            val result = ResponseModel<NetworkObject?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
            )
            continuation.resumeWith(Result.success(result))
        }
    }
}
