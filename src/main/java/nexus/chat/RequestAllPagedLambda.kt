/*
 * Decodes the raw reply text of the paged channels request and resumes the waiting coroutine with
 * the result. It mirrors the all-channels handler but uses the paged response type. A null
 * payload, a JSON null result, or any thrown exception resumes with a requestDecodeError response
 * that carries the request's method, id and version.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetAllChannelsPaged
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import java.lang.reflect.Type
import kotlin.coroutines.resume

/**
 *  Decodes the raw response of the paged channels request and resumes the waiting
 *  continuation, falling back to a decode error response.
 */
class RequestAllPagedLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<GetAllChannelsPaged.Response>>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // A single fallback value serves both the null-payload branch and a decode that yields
            // null.
            val decodeError: ResponseModel<GetAllChannelsPaged.Response> = ResponseModel(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val typeResponse: Type = RequestAllPagedResponseTypeAlt().type
                // The type from RequestAllPagedResponseTypeAlt lets the adapter build
                // ResponseModel with GetAllChannelsPaged.Response as its generic result.
                val adapter: JsonAdapter<ResponseModel<GetAllChannelsPaged.Response>> = controller.core.json.adapter(
                    typeResponse
                )
                continuation.resume(adapter.fromJson(responseData) ?: decodeError)
            } else continuation.resume(decodeError)
        } catch (any: Exception) {
            // The flag passed last is false only for a failing PostEndpointErrors request.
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
