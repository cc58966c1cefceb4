/*
 * Decodes a raw GetPlan response string, passed in as the function argument, and resumes the
 * awaiting coroutine with the plan or with null. Unlike GetPlanCallback, problems with the data
 * are reported as requestDecodeError. A null string, a decode that yields null and any thrown
 * exception each resume with null after that error is logged. A decoded payload resumes with its
 * result, with null after logging its error, or with null when it carries neither field.
 */
package nexus.billing

import kotlin.Unit
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Handler called with the response data string,
 * decoding it into a ResponseModel of the "type" specified via referenceResponse.
 * If the data is missing or cannot be decoded, a decode error model is used instead,
 * and the awaiting continuation is resumed with the plan or null.
 */
internal class GetPlanDecodeHandler(private val request: EndpointRequestType<*, *>,private val controller: NetworkController,private val continuation: CancellableContinuation<Any?>) :
    (String?) -> Unit {
    override fun invoke(data: String?) {
        try {
            // The error model is built before decoding so that both null branches below share it.
            val ModelDecodeError =
                ResponseModel<GetPlan.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            data?.let {
                val referenceResponse = GetPlanResponseType()
                val adapter = controller.core.json.adapter<ResponseModel<GetPlan.Response>>(referenceResponse.getType())
                adapter.fromJson(it)?.apply {
                    result?.apply { continuation.resume(this) }
                    error?.apply { Logger.log("requestGetPlan", this)
                        continuation.resume(null) }
                    // A payload with neither field set still resumes with null, so the awaiter
                    // does not hang.
                    if (result == null && error == null) continuation.resume(null)
                }?: run {
                    ModelDecodeError.result?.apply { continuation.resume(this) }
                    ModelDecodeError.error?.apply { Logger.log("requestGetPlan", this)
                        continuation.resume(null) }
                }
            } ?: run {
                ModelDecodeError.result?.apply { continuation.resume(this) }
                ModelDecodeError.error?.apply { Logger.log("requestGetPlan", this)
                    continuation.resume(null) }
            }
        }
        catch (ex: Exception)  {
            // The last flag passed to Logger.log is false only when this request's method equals
            // PostEndpointErrors.method.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method,(request.method != PostEndpointErrors.method))
            val ModelDecodeError =
                ResponseModel<GetPlan.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            ModelDecodeError.result?.apply { continuation.resume(this) }
            ModelDecodeError.error?.apply {  Logger.log("requestGetPlan", this)
                continuation.resume(null) }
        }
    }
}
