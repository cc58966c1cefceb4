/*
 * Completes a suspended GetPlan call with the whole ResponseModel instead of just the plan, so the
 * awaiter reads result and error itself. Every path resumes with a model. On success it is the
 * decoded one. A transport failure, a non-success status, a null body, a null decode or a thrown
 * exception each resume with a model carrying requestNetworkError. Error models are not passed to
 * Logger here; only the IOException and decode exceptions are logged.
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
 * okHttp3 Callback for the GetPlan request with full response info.
 * onFailure -> called if network error
 * onResponse -> called after full request/response cycle
 * The response data is decoded here, and the whole ResponseModel
 * (or an error model) is used to resume the "awaiter"
 */
internal class GetPlanWithInfoCallback(private val controller: NetworkController,
                                       private val request: EndpointRequestType<*, *>,
                                       private val continuation: CancellableContinuation<Any?>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e,true)
        val response = ResponseModel<GetPlan.Response?>(request.method,request.id, request.version, error = EndpointError.requestNetworkError)
        // The model is resumed as it is, error included; the awaiter tells failure apart by its
        // error field.
        response.apply { continuation.resume(this) }

    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: ${responseBody}")
        if (response.isSuccessful && responseBody !== null) {
            try {
                val referenceResponse = GetPlanWithInfoResponseType()
                val adapter = controller.core.json.adapter<ResponseModel<GetPlan.Response>>(referenceResponse.getType())
                adapter.fromJson(responseBody)?.apply {
                    // The decoded model reaches the awaiter whatever it holds, even when both
                    // result and error are null.
                    this.apply { continuation.resume(this) }
                }?: run {
                    // fromJson returned null, so an error model is built in its place.
                    val ModelDecodeError =
                        ResponseModel<GetPlan.Response>(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError.requestNetworkError
                        )
                    ModelDecodeError.apply { continuation.resume(this) }
                }
            } catch (ex: Exception) {
                // Decode exceptions, such as those from malformed JSON, are logged and then
                // reported as requestNetworkError.
                Logger.log(controller.TAG+":decode", ex,true)
                val ModelDecodeError =
                    ResponseModel<GetPlan.Response>(
                        request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                ModelDecodeError.apply { continuation.resume(this) }
            }
        } else {
            // Reached for a non-2xx status or a null body.
            val ModelNetworkError =
                ResponseModel<GetPlan.Response>(request.method,request.id, request.version, error = EndpointError.requestNetworkError)
            ModelNetworkError.apply { continuation.resume(this) }
        }
    }
}
