/*
 * Decodes a JSON string for a plan request into a typed ResponseModel and hands it to a suspended
 * coroutine through its CancellableContinuation. The handler is passed around as a plain (String?)
 * -> Unit function value. A null string, a null decode result and a thrown exception all fall back
 * to a model carrying requestDecodeError, so the waiting caller never sees missing data.
 */
package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Turns a raw decoded string into a ResponseModel<GetPlan.Response> and resumes the continuation exactly once,
 * with either the parsed model or a requestDecodeError model.
 */
class GetPlanWithInfoDecodeHandler(
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
        private val continuation: CancellableContinuation<ResponseModel<GetPlan.Response>>
) : (String?) -> Unit {
    override fun invoke(data: String?) {
        try {
            // The fallback model is built up front so the null-input and null-decode branches
            // share it; it copies the request's method, id and version so the caller can match the
            // reply.
            val error = ResponseModel<GetPlan.Response>(request.method, request.id, request.version,error = EndpointError.requestDecodeError)
            val resp = if (data != null) {
                // The TypeToken subclass supplies the full generic type, which the adapter needs
                // to decode the nested Response.
                val type = GetPlanWithInfoResponseType().type
                controller.core.json.adapter<ResponseModel<GetPlan.Response>>(type).fromJson(data) ?: error
            } else {
                error
            }
            continuation.resume(resp)
        } catch (e: Exception) {
            // The last argument is false only when the failing request is itself
            // PostEndpointErrors; every other method passes true.
            Logger.log(
                    controller.TAG,
                    e.message ?: e.toString(),
                    request.method,
                    request.method != PostEndpointErrors.method
            )
            val error = ResponseModel<GetPlan.Response>(request.method, request.id, request.version,error = EndpointError.requestDecodeError)
            continuation.resume(error)
        }
    }
}
