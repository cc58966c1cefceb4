/*
 * Decodes a raw response string for the active-call request and resumes the waiting continuation
 * with the call or with null. A ResponseModel holding the decode error is built first and serves
 * as the fallback both when no string arrives and when the adapter yields null. Any exception gets
 * the same fallback after being logged with the request method.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ActiveCallDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<PublicChannel.ActiveCall?>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {


            val decodeErrorResponse = ResponseModel<ChannelGetActiveCall.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            if (responseData != null) {

                val type = ActiveCallResponseType().type

                val adapter =
                    controller.core.json.adapter<ResponseModel<ChannelGetActiveCall.Response>>(type)

                // The elvis fallback sends a null decode result down the error branch below, so it
                // resumes with null.
                val data = adapter.fromJson(responseData) ?: decodeErrorResponse

                data.result?.let {
                    continuation.resume(it.activeCall)
                }

                data.error?.let {
                    Logger.log(it)
                    continuation.resume(null)
                }

            } else {
                decodeErrorResponse.result?.let {
                    continuation.resume(it.activeCall)
                }

                decodeErrorResponse.error?.let {
                    Logger.log(it)
                    continuation.resume(null)
                }
            }

        } catch (e: Exception) {

            // The final flag is false only when this request is itself PostEndpointErrors, so that
            // method's failures are logged with a different flag from all others.
            Logger.log(
                controller.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            val decodeErrorResponse = ResponseModel<ChannelGetActiveCall.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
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
