/*
 * Bridges an OkHttp asynchronous call for the plan sync endpoint back into a suspended coroutine.
 * OkHttp calls onFailure or onResponse on its own thread. Each path builds or decodes a
 * ResponseModel and resumes the shared continuation with the model's result, or with null when
 * there is none. Transport errors, bad statuses and undecodable bodies therefore reach the caller
 * as a null value rather than an exception.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PlanSyncCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Any?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        // A network error model is built so that a transport failure follows the same
        // result-or-null path as the other branches; a model carrying an error resumes the caller
        // with null.
        ResponseModel<ProfilePlanSync.Response?>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let {
            if (it.result != null) {
                continuation.resumeWith(Result.success(it.result))
            }
            if (it.error != null) {
                continuation.resumeWith(Result.success(null))
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read into a string here and reused for both the
        // log line and decoding; a missing body yields null.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the generic
                // ResponseModel<ProfilePlanSync.Response?> type at runtime, so the adapter is
                // built for the full parameterized type.
                val resType = PlanSyncResponseType().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<ProfilePlanSync.Response?>>(resType)
                val json =
                    jsonAdapter.fromJson(responseBody) ?: ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                // Only a non-null result is handed back; a decoded model whose result is null,
                // such as an endpoint error reply, resumes with null.
                if (json.result != null) {
                    continuation.resumeWith(Result.success(json.result))
                } else {
                    continuation.resumeWith(Result.success(null))
                }
            } catch (ex: Exception) {
                // Decoding failures are logged under a separate ":decode" tag and then treated
                // like a network error.
                Logger.log(controller.TAG + ":decode", ex, true)
                ResponseModel<ProfilePlanSync.Response?>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let {
                    if (it.result != null) {
                        continuation.resumeWith(Result.success(it.result))
                    }
                    if (it.error != null) {
                        continuation.resumeWith(Result.success(null))
                    }
                }
            }
        } else {
            // Non-2xx statuses and 2xx responses with no body take this path; for example, a 500
            // reply resumes the caller with null.
            ResponseModel<ProfilePlanSync.Response?>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let {
                if (it.result != null) {
                    continuation.resumeWith(Result.success(it.result))
                }
                if (it.error != null) {
                    continuation.resumeWith(Result.success(null))
                }
            }
        }
    }
}
