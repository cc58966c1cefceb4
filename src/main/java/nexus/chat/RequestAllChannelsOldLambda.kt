/*
 * Turns the raw reply text of the all-channels request into a typed response and resumes the
 * suspended caller with it. The class itself is the (String?) -> Unit handler, holding the
 * request, controller and continuation. A null payload, a payload that decodes to null, or any
 * exception all resume with a requestDecodeError response that echoes the request's method, id and
 * version.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetAllChannels
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import java.lang.reflect.Type
import kotlin.coroutines.resume

/**
 *  Decodes the raw response of the old all-channels request and resumes the waiting
 *  continuation, falling back to a decode error response.
 */
class RequestAllChannelsOldLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetAllChannels.Response>>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Built first so that the null-payload branch and a null decode result share one
            // fallback value.
            val decodeError: ResponseModel<GetAllChannels.Response> = ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val typeResponse: Type = AllChannelsResponseToken().type
                // The adapter comes from controller.core.json and is keyed by the full
                // parameterized type, so the result is decoded as GetAllChannels.Response.
                val adapter: JsonAdapter<ResponseModel<GetAllChannels.Response>> = controller.core.json.adapter(
                    typeResponse
                )
                continuation.resume(adapter.fromJson(responseData) ?: decodeError)
            } else continuation.resume(decodeError)
        } catch (any: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(controller.TAG, any.message ?: any.toString(), request.method, request.method != PostEndpointErrors.method)
            continuation.resume(ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            ))
        }
    }
}
