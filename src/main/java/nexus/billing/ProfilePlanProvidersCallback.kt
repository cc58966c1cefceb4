/*
 * Bridges an OkHttp call for the profile plan providers endpoint into a suspended coroutine,
 * resuming it with the whole ResponseModel rather than only its result. Transport failures,
 * non-2xx or bodiless responses, and decode exceptions each resume with a model carrying
 * requestNetworkError. The caller reads success or failure from the model's fields.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ProfilePlanProvidersCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Any?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        ResponseModel<GetProfilePlanProviders.Response?>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let {
            // The full model, including its error, is returned so the caller can tell a network
            // failure apart from an empty result.
            continuation.resumeWith(Result.success(it))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read once into a string because its stream cannot be consumed twice; it is
        // logged before any status check.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = ProfilePlanProvidersResponseType().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<GetProfilePlanProviders.Response?>>(resType)
                val json =
                    jsonAdapter.fromJson(responseBody) ?: ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                continuation.resumeWith(Result.success(json))
            } catch (ex: Exception) {
                Logger.log(controller.TAG + ":decode", ex, true)
                ResponseModel<GetProfilePlanProviders.Response?>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let {
                    continuation.resumeWith(Result.success(it))
                }
            }
        } else {
            // For example, a 404 reply resumes with a requestNetworkError model, and the server's
            // body is not decoded.
            ResponseModel<GetProfilePlanProviders.Response?>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let {
                continuation.resumeWith(Result.success(it))
            }
        }
    }
}
