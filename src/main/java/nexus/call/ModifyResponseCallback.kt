/*
 * Converts the HTTP reply to a modify request into a ResponseModel of PublicCall and resumes the
 * suspended caller. onFailure handles transport errors. onResponse reads the body once and decodes
 * it through ModifyResponseToken only if the status is successful and the body is non-null. Each
 * failure path builds a requestNetworkError model from the request's method, id and version. These
 * paths are a read error, a failed status, a null decode and a decode exception.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ModifyResponseCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Any?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)

        val response = ResponseModel<NetworkObject>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )

        continuation.resume(response)
    }

    override fun onResponse(call: Call, response: Response) {
        // An IOException while reading the body is forwarded to onFailure, and the return prevents
        // a second resume of the same continuation.
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }
        Logger.log(controller.TAG, "responseBody: $responseBody")

        // Only a status from 200 to 299 with a body is decoded. A 500 response carrying an error
        // payload goes straight to the else branch and its body is only logged.
        if (response.isSuccessful && responseBody != null) {
            try {
                val token = ModifyResponseToken().type
                val json = controller.core.json
                val adapter = json.adapter<ResponseModel<PublicCall>>(token)
                val decodeResponse = adapter.fromJson(responseBody)

                // A null decode result does not reach the caller as data. It becomes a
                // requestNetworkError model, just like a failed status.
                if (decodeResponse != null)
                    continuation.resume(decodeResponse)
                else {
                    val decodeResult = ResponseModel<NetworkObject>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    continuation.resume(decodeResult)
                }
            } catch (ex: Exception) {
                // The ":decode" tag separates parse failures in the log from transport failures
                // tagged ":onFailure".
                Logger.log("${controller.TAG}:decode", ex, true)

                val responseModel =
                    ResponseModel<NetworkObject?>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )

                continuation.resume(responseModel)
            }
        } else {
            val decodeResult = ResponseModel<NetworkObject>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            continuation.resume(decodeResult)
        }
    }
}
