/*
 * Bridges an OkHttp asynchronous call for a profile-plan removal back to a suspended coroutine.
 * OkHttp calls exactly one of onFailure or onResponse. Each path resumes the continuation exactly
 * once, with either the decoded ResponseModel or an error model. The error model copies the
 * request's method, id and version so the caller can match it to the request it sent.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanRemove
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

internal class PlanRemoveCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanRemove.Response>>
) : Callback {

    /**
     * Transport failures, including a cancelled call, are logged and turned into a
     * requestNetworkError model instead of being thrown, so the suspended caller always gets a
     * value.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val errorResponse: ResponseModel<ProfilePlanRemove.Response> =
            ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        continuation.resume(errorResponse)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read into a String only once, because an OkHttp response body can be
        // consumed a single time. A missing body gives null.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // A non-2xx status and a missing body are handled like a transport failure, and no
        // decoding is attempted.
        if (!response.isSuccessful || responseBody == null) {
            val errorResponse: ResponseModel<ProfilePlanRemove.Response> =
                ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            continuation.resume(errorResponse)
        } else {
            try {
                val jsonAdapter: JsonAdapter<ResponseModel<ProfilePlanRemove.Response>> =
                    networkController.core.json.adapter(PlanRemoveResponseType().type)
                val responseData = jsonAdapter.fromJson(responseBody)
                // fromJson returns null for a body that is the JSON literal null. That case, and
                // any parse exception below, map to requestNetworkError, not requestDecodeError.
                if (responseData != null) {
                    continuation.resume(responseData)
                } else {
                    val errorResponse: ResponseModel<ProfilePlanRemove.Response> =
                        ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    continuation.resume(errorResponse)
                }
            } catch (exception: Exception) {
                Logger.log("${networkController.TAG}:decode", exception, true)
                val errorResponse: ResponseModel<ProfilePlanRemove.Response> =
                    ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                continuation.resume(errorResponse)
            }
        }
    }
}
