/*
 * Turns an HTTP reply to a media-negotiation request into a ResponseModel and resumes the
 * suspended caller through the continuation. Transport failures arrive in onFailure. onResponse
 * reads the body, decodes it only when the status is successful and a body exists, and otherwise
 * builds an error model. Every outcome that yields no decoded model resumes with
 * requestNetworkError tagged with the request's method, id and version. This covers a body-read
 * error, a failed status, a null decode and a decode exception.
 */
package nexus.call

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import nexus.call.methods.requests.MediaNegotiateRequest
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MediaNegotiateResponseCallback(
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
        // Reading the body can throw IOException. That exception is handed to onFailure, which
        // resumes the continuation, and the return stops this method from resuming a second time.
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }
        Logger.log(controller.TAG, "responseBody: $responseBody")

        // isSuccessful covers status codes 200 to 299. For example, a 404 with a JSON body skips
        // decoding and falls to the error branch below.
        if (response.isSuccessful && responseBody != null) {
            try {
                val token = MediaNegotiateResponseToken().type
                val json = controller.core.json
                val adapter = json.adapter<ResponseModel<MediaNegotiateRequest.Response>>(token)
                val decodeResponse = adapter.fromJson(responseBody)

                // A null decode result is reported as requestNetworkError, unlike the decode
                // handlers, which use requestDecodeError for the same case.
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
                // Decode exceptions are logged with a ":decode" suffix, so they stay apart from
                // transport failures, which are logged with ":onFailure".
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
