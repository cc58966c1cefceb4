/*
 * Turns an OkHttp reply to a plan request into a value for the suspended caller. Each handled
 * outcome resumes the continuation with one ResponseModel: either the decoded server reply, or an
 * error model that repeats the request's method, id and version. Transport failures, non-2xx
 * replies, missing bodies, null decodes and decode exceptions all become
 * EndpointError.requestNetworkError.
 */
package nexus.billing

import nexus.billing.methods.requests.plan.GetPlan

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
import kotlin.coroutines.resume

class SaveProfilePlanCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Any>
) : Callback {

    /**
     * OkHttp calls this when the call could not complete, for example on a dropped connection or a
     * cancel, so there is no response to read.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        continuation.resume(
            ResponseModel<GetPlan.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
        )
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so it is kept as a string for both the log and
        // the decoder.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // Example: a 404 with a JSON body fails isSuccessful (200..299) and takes the else branch
        // with a network error, not a decode.
        if (response.isSuccessful && responseBody != null) {
            try {
                // A body that is the literal null decodes to null and falls back to the same error
                // model.
                continuation.resume(
                    controller.core.json.adapter<ResponseModel<*>>(
                        SaveProfilePlanResponseType().type
                    ).fromJson(responseBody)
                        ?: ResponseModel<GetPlan.Response>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        )
                )
            } catch (decodeException: Exception) {
                Logger.log("${controller.TAG}:decode", decodeException, true)
                continuation.resume(
                    ResponseModel<GetPlan.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                )
            }
        } else {
            continuation.resume(
                ResponseModel<GetPlan.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError,
                )
            )
        }
    }
}
