/*
 * Turns OkHttp's asynchronous callback into a resumed coroutine continuation for a create-or-join
 * conference request. A successful body is decoded as ResponseModel<PublicCall> by using
 * CreateOrJoinConferenceResponseType. Network failures, non-2xx statuses, absent bodies, null
 * results and decode exceptions resume instead with a ResponseModel that echoes the request's
 * method, id and version together with EndpointError.requestNetworkError. The suspended caller
 * gets an error value and no exception.
 */
package nexus.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CreateOrJoinConferenceCallback2 constructor(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<*>>): Callback {

    /**
     * Called by OkHttp when no response was received, for example after a dropped connection or a
     * cancelled call.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        continuation.resume(decodeError)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can only be consumed once, so its string is kept for both the log line and the
        // decoder.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The adapter is built from the token's runtime Type, and its Any? result is cast
                // to ResponseModel<*>.
                val result = controller.core.json.adapter<Any?>(CreateOrJoinConferenceResponseType().type).fromJson(responseBody) as ResponseModel<*>?

                if (result != null) {
                    continuation.resume(result)
                } else {
                    // A body that decodes to null still resumes the caller, using the network
                    // error code.
                    val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    continuation.resume(decodeError)
                }
            } catch (ex: Exception) {
                Logger.log(controller.TAG + ":decode", ex, true)
                val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                continuation.resume(decodeError)
            }
        } else {
            val netError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            continuation.resume(netError)
        }
    }
}
