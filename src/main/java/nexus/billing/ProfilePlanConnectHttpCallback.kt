/*
 * OkHttp callback for the plan-connect request that routes every outcome through complete. A
 * transport failure, a non-success status, a missing body or a decode exception each pass null,
 * while a decoded body passes its model. complete then resumes the continuation with the result,
 * or resumes it with the model's error as an exception.
 */
package nexus.billing

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * On success the continuation resumes with the connect answer; any error resumes it with the
 * endpoint error as a failure.
 */
class ProfilePlanConnectHttpCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ProfilePlanConnect.Response?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        // Passing no model makes complete report requestNetworkError.
        complete(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read once into a string, which is used both for the log and for the decode.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        complete(if (response.isSuccessful && responseBody != null) {
            try {
                controller.core.json.adapter<ResponseModel<ProfilePlanConnect.Response>>(
                    ProfilePlanConnectResponseType().type).fromJson(responseBody)
            } catch (e: Exception) {
                // A decode failure is logged and then reported as a network error, not as a decode
                // error.
                Logger.log("${controller.TAG}:decode", e, true)
                null
            }
        } else null)
    }

    // A missing or undecodable answer is reported as requestNetworkError.
    private fun complete(model: ResponseModel<ProfilePlanConnect.Response>?) {
        val response = model ?: ResponseModel(request.method, request.id, request.version,
            error = EndpointError.requestNetworkError)
        response.result?.let { continuation.resume(it) }
        response.error?.let {
            Logger.log("requestProfilePlanConnect", it)
            // resumeWithException takes a Throwable, so EndpointError is one.
            continuation.resumeWithException(it)
        }
    }
}
