/*
 * Completes a suspended GetPlan call from OkHttp's asynchronous callbacks, resuming the awaiter
 * with the decoded plan or with null. A transport failure, a non-success status, a missing body,
 * an undecodable body and a thrown exception each end in an error ResponseModel, whose error is
 * logged before the awaiter is resumed with null. A successful body is decoded through the
 * controller's JSON adapter, with GetPlanResponseType supplying the generic type. Decode failures
 * here carry requestNetworkError, the same error as transport failures.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * okHttp3 Callback for the GetPlan request.
 * onFailure -> called if network error
 * onResponse -> called after full request/response cycle
 * The response data is decoded here, and the plan (or null on error)
 * is used to resume the "awaiter"
 */
internal class GetPlanCallback(private val controller: NetworkController,
                               private val request: EndpointRequestType<*, *>,
                               private val continuation: CancellableContinuation<Any?>) : Callback {
    /**
     * OkHttp calls this when the request could not be executed, for example on a connection
     * problem or a cancellation; the IOException is logged, then an error model resumes the
     * awaiter.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e,true)
        val response = ResponseModel<GetPlan.Response>(request.method,request.id, request.version, error = EndpointError.requestNetworkError)
        // If the model carried a result, the awaiter would be resumed with it; the error branch
        // logs the error and resumes with null.
        response.result?.apply { continuation.resume(this) }
        response.error?.apply { Logger.log("requestGetPlan", this)
            continuation.resume(null) }
    }

    /**
     * Reading the body with string() can throw IOException, which this annotation declares for
     * Java callers.
     */
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body is read fully into a string here because an OkHttp body can be consumed only
        // once; a null body sends control to the else branch.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: ${responseBody}")
        if (response.isSuccessful && responseBody !== null) {
            try {
                val referenceResponse = GetPlanResponseType()
                // The TypeToken subclass supplies the full generic Type, so the adapter decodes
                // result as GetPlan.Response rather than as an erased type.
                val adapter = controller.core.json.adapter<ResponseModel<GetPlan.Response>>(referenceResponse.getType())
                // If fromJson returns null, for example when the body is the JSON literal null,
                // control falls through to the run block below.
                adapter.fromJson(responseBody)?.apply {
                    result?.apply { continuation.resume(this) }
                    error?.apply {
                        Logger.log("requestGetPlan", this)
                        continuation.resume(null)
                    }
                    // A payload with neither result nor error still resumes with null, so the
                    // awaiter does not stay suspended.
                    if (result == null && error == null) continuation.resume(null)
                }?: run {
                    val ModelDecodeError =
                        ResponseModel<GetPlan.Response>(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError.requestNetworkError
                        )
                    ModelDecodeError.result?.apply { continuation.resume(this) }
                    ModelDecodeError.error?.apply { Logger.log("requestGetPlan", this)
                        continuation.resume(null) }
                }
            } catch (ex: Exception) {
                Logger.log(controller.TAG+":decode", ex,true)
                val ModelDecodeError =
                    ResponseModel<GetPlan.Response>(
                        request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                ModelDecodeError.result?.apply { continuation.resume(this) }
                ModelDecodeError.error?.apply { Logger.log("requestGetPlan", this)
                    continuation.resume(null) }
            }
        } else {
            // Reached for a non-2xx status or a null body; the body text was already logged above.
            val ModelNetworkError =
                ResponseModel<GetPlan.Response>(request.method,request.id, request.version, error = EndpointError.requestNetworkError)
            ModelNetworkError.result?.apply { continuation.resume(this) }
            ModelNetworkError.error?.apply { Logger.log("requestGetPlan", this)
                continuation.resume(null) }
        }
    }
}
