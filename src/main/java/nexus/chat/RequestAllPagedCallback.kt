/*
 * Receives the OkHttp outcome of the paged channels request and resumes the suspended caller with
 * either the decoded response or an error response. Transport failures, non-2xx statuses, missing
 * bodies, bodies that decode to null and decode exceptions all end in a requestNetworkError
 * response. That response echoes the request's method, id and version, so callers on this path
 * never see a decode-specific error code.
 */
package nexus.chat

import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/**
 *  HTTP callback of the paged channels request; every failure resumes with a network error.
 */
class RequestAllPagedCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetAllChannelsPaged.Response>>
): Callback {
    /**
     * OkHttp calls this when the call fails before any response arrives, for example on a lost
     * connection or cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        continuation.resume(
            ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so it is kept here for both logging and decoding;
        // a missing body gives null.
        val responseBody: String? = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // isSuccessful means a 200–299 status, so a 404 with a JSON body still takes the error
        // branch below.
        if (response.isSuccessful && responseBody != null) {
            try {
                val typeResponse = RequestAllPagedResponseType().type
                val adapter = controller.core.json.adapter<ResponseModel<GetAllChannelsPaged.Response>>(typeResponse)
                // Moshi returns null when the body is the JSON literal null, which also leads to
                // the network-error response.
                val out = adapter.fromJson(responseBody)
                if (out != null) continuation.resume(out)
                else continuation.resume(
                    ResponseModel(
                        request.method,
                        request.id,
                        request.version, null, EndpointError.requestNetworkError
                    )
                )
            } catch (any: Exception) {
                Logger.log(controller.TAG + ":decode", any, true)
                continuation.resume(
                    ResponseModel(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                )
            }
        } else {
            continuation.resume(
                ResponseModel(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
            )
        }
    }
}
