/*
 * Handles the OkHttp outcome of a request that changes forwarding for one service of a profile
 * plan. Every path first yields a ResponseModel, either decoded from a 2xx body or built locally
 * with requestNetworkError. It then applies the same two checks: a result is written into the
 * stored plan through ServiceForwardingUpdate and returned to obs, and an error resumes obs with
 * null. profilePlanId and profilePlanServiceId select which stored plan, and which entry in its
 * services list, the update replaces.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for a service-forwarding change. On success it stores the returned service in
 * the cached plan and resumes obs with it. On any error it resumes with null. obs takes
 * the forwarding response type, so the service comes back as the server sent it.
 */
class ServiceForwardingCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: BillingController,
    private val obs: CancellableContinuation<ProfilePlanServiceForwarding.Response?>,
    private val profilePlanId: String,
    private val profilePlanServiceId: String
) : Callback {

    override
    fun onFailure(call: Call, e: IOException) {
        // Logs the IOException with the :onFailure suffix before building the error model.
        Logger.log("${networkController.tag}:onFailure", e, true)
        val response =
            ResponseModel<ProfilePlanServiceForwarding.Response>(request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError)
        response.result?.let {
            // The stored plan is updated through core.database.run before obs is resumed, and the
            // same Response object is used for both.
            controller.core.database.run(ServiceForwardingUpdate(profilePlanId, it, controller, profilePlanServiceId))
            obs.resume(it)
        }
        response.error?.let {
            obs.resume(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body string is read once and reused for both the log line and decoding.
        val responseBody = response.body?.string()

        Logger.log(networkController.tag, "responseBody: ${responseBody}")
        // A non-2xx status or a missing body skips decoding and takes the else branch with
        // requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            try {
                // ServiceForwardingResponseType supplies the full generic type for the JSON
                // adapter lookup.
                val type = ServiceForwardingResponseType().type
                val adapter: JsonAdapter<ResponseModel<ProfilePlanServiceForwarding.Response>> =
                    networkController.core.json.adapter(type)
                val endpointResponse = adapter.fromJson(responseBody)
                if (endpointResponse != null) {
                    // A decoded server response is routed by whether it holds a result or an
                    // error, not by its HTTP status.
                    endpointResponse.result?.let {
                        controller.core.database.run(ServiceForwardingUpdate(profilePlanId, it, controller, profilePlanServiceId))
                        obs.resume(it)
                    }
                    endpointResponse.error?.let {
                        obs.resume(null)
                    }
                } else {
                    // A null from fromJson, as for a JSON null body, is treated the same as a
                    // network error.
                    val response = ResponseModel<ProfilePlanServiceForwarding.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError)
                    response.result?.let {
                        controller.core.database.run(ServiceForwardingUpdate(profilePlanId, it, controller, profilePlanServiceId))
                        obs.resume(it)
                    }
                    response.error?.let {
                        obs.resume(null)
                    }
                }
            } catch (e: Exception) {
                // Decode exceptions are logged with the :decode suffix and are also reported as
                // requestNetworkError rather than as a decode error.
                Logger.log("${networkController.tag}:decode", e, true)
                val response = ResponseModel<ProfilePlanServiceForwarding.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError)
                response.result?.let {
                    controller.core.database.run(ServiceForwardingUpdate(profilePlanId, it, controller, profilePlanServiceId))
                    obs.resume(it)
                }
                response.error?.let {
                    obs.resume(null)
                }
            }
        } else {
            val response = ResponseModel<ProfilePlanServiceForwarding.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError)
            response.result?.let {
                controller.core.database.run(ServiceForwardingUpdate(profilePlanId, it, controller, profilePlanServiceId))
                obs.resume(it)
            }
            response.error?.let {
                obs.resume(null)
            }
        }

    }

}
