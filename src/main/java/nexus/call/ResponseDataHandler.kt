/*
 * Function object that decodes a raw response string into a response envelope and resumes the
 * pending request's continuation with it. A null string, or data that decodes to null, resolves to
 * an envelope with the request's method, id and version and the decode error. A decoding exception
 * is logged and resolved the same way, so the continuation always receives a success result.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ResponseDataHandler(
        private val request: EndpointRequestType<*, *>,
        private val networkController: NetworkController,
        private val continuation: CancellableContinuation<ResponseModel<NetworkObject?>>) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Fallback used when there is no data or it decodes to null
            val result = ResponseModel<NetworkObject?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val responseType = PublicCallResponseType2().type
                val adapter = networkController.core.json.adapter<ResponseModel<NetworkObject?>>(responseType)
                // A payload that decodes to null reuses the prebuilt fallback rather than resuming
                // with null.
                val response = adapter.fromJson(responseData) ?: result
                continuation.resumeWith(Result.success(response))
            } else {
                continuation.resumeWith(Result.success(result))
            }
        } catch (ex: Exception) {
            // Exceptions without a message fall back to toString, so the log still names the
            // exception class.
            val errorMessage = ex.message ?: ex.toString()
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(
                    networkController.TAG,
                    errorMessage,
                    request.method,
                    request.method != PostEndpointErrors.method
            )
            val response = ResponseModel<NetworkObject?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
            )
            continuation.resumeWith(Result.success(response))
        }
    }
}
