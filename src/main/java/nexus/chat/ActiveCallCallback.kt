/*
 * Completes a suspended lookup of a channel's active call from an OkHttp response, resuming the
 * coroutine continuation with the decoded call or with null. A transport failure, a non-success
 * status, a missing body, a body that decodes to null or a thrown decode exception each becomes a
 * ResponseModel carrying the network error, whose error branch is logged before resuming with
 * null. Successful bodies are parsed through the controller's JSON adapter using the type from
 * ActiveCallResponseType.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ActiveCallCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<PublicChannel.ActiveCall?>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {

        Logger.log("${controller.TAG}:onFailure", e, true)

        val errorResponse = ResponseModel<ChannelGetActiveCall.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )


        errorResponse.result?.let {
            continuation.resume(it.activeCall)
        }

        errorResponse.error?.let {
            Logger.log(it)
            continuation.resume(null)
        }

    }

    override fun onResponse(call: Call, response: Response) {

        // The body is read into a string once here because OkHttp response bodies can be consumed
        // only once, so every later step works from this copy.
        val responseBody = response.body?.string()

        Logger.log(controller.TAG, "responseBody: $responseBody")

        // A non-2xx status and an absent body take the same network-error path and return early,
        // so the decoding below only sees a non-null string.
        if (!response.isSuccessful || responseBody == null) {

            val errorResponse = ResponseModel<ChannelGetActiveCall.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

            errorResponse.result?.let {
                continuation.resume(it.activeCall)
            }

            errorResponse.error?.let {
                Logger.log(it)
                continuation.resume(null)
            }

            return
        }

        try {

            // A TypeToken subclass gives the adapter the full generic ResponseModel type, which
            // erasure would otherwise lose.
            val type = ActiveCallResponseType().type

            val adapter = controller.core.json.adapter<ResponseModel<ChannelGetActiveCall.Response>>(
                type
            )

            val model = adapter.fromJson(responseBody)

            // A decoded model resumes through whichever of result and error it carries: result
            // yields its activeCall, and error is logged and yields null.
            if (model != null) {
                model.result?.let {
                    continuation.resume(it.activeCall)

                }

                model.error?.let {
                    Logger.log(it)
                    continuation.resume(null)
                }

                return
            }

            // Reached only when fromJson returned null, which is reported with the same network
            // error as a transport failure.
            val errorResponse = ResponseModel<ChannelGetActiveCall.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

            errorResponse.result?.let {
                continuation.resume(it.activeCall)
            }

            errorResponse.error?.let {
                Logger.log(it)
                continuation.resume(null)
            }

        } catch (e: Exception) {

            // Any exception while decoding is logged under the decode tag but still answered with
            // the network error, unlike ActiveCallDecodeHandler, which uses the decode error.
            Logger.log("${controller.TAG}:decode", e, true)

            val decodeErrorResponse = ResponseModel<ChannelGetActiveCall.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

            decodeErrorResponse.result?.let {
                continuation.resume(it.activeCall)
            }

            decodeErrorResponse.error?.let {
                Logger.log(it)
                continuation.resume(null)
            }

        }
    }
}
