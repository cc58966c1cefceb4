/*
 * Handles the OkHttp outcome of a voice mail set request and resumes a suspended caller with the
 * returned service or null. Each path first builds a ResponseModel. A transport failure, a
 * non-success status or an unreadable body gives a network-error model, and a good body gives the
 * decoded model. A result that is a ProfilePlanServiceVoiceMailSet.Response is written into the
 * stored plan through SetVoiceMailPlanUpdate before the continuation resumes with it. A model
 * carrying an error resumes it with null.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The two id strings are only forwarded to SetVoiceMailPlanUpdate, and obs is the suspended caller
 * that receives the outcome.
 */
class SetVoiceMailCallback(private val networkController: NetworkController,
                           private val request: EndpointRequestType<*, *>,
                           private val controller: BillingController,
                           private val obs: CancellableContinuation<ProfilePlanServiceVoiceMailSet.Response?>,
                           private val profilePlanId: String,
                           private val profilePlanServiceId: String) : Callback {
    /**
     * OkHttp calls this when the call could not complete, such as on a dropped connection. The
     * exception is logged and mapped to requestNetworkError.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        var response: ResponseModel<*> = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        (response.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
            controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailCallback.profilePlanId, this, this@SetVoiceMailCallback.controller, this@SetVoiceMailCallback.profilePlanServiceId))
            this@SetVoiceMailCallback.obs.resumeWith(Result.success(this))
        }
        response.error?.run {
            this@SetVoiceMailCallback.obs.resumeWith(Result.success(null))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // An OkHttp body can be read only once, so it is kept as a string for both the log line
        // and the decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // isSuccessful means a status from 200 to 299. A 404, or a 200 with no body, falls to the
        // network-error branch below.
        if (response.isSuccessful && responseBody != null) {
            try {
                val type = SetVoiceMailResponseToken().type
                // A JSON null body makes fromJson return null, which maps to the same
                // network-error model used for failures.
                val res = networkController.core.json.adapter<ResponseModel<*>>(type).fromJson(responseBody) ?: ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                (res.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
                    controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailCallback.profilePlanId, this, this@SetVoiceMailCallback.controller, this@SetVoiceMailCallback.profilePlanServiceId))
                    this@SetVoiceMailCallback.obs.resumeWith(Result.success(this))
                }
                // An error in a decoded model resumes with null, so the caller cannot tell a
                // server error from a transport error.
                res.error?.run {
                    this@SetVoiceMailCallback.obs.resumeWith(Result.success(null))
                }
            } catch (ex: Exception) {
                // Malformed JSON, a type mismatch or a failure in the plan update lands here and
                // is reported as a network error, not a decode error.
                Logger.log("${networkController.TAG}:decode", ex, true)
                var response: ResponseModel<*> = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                (response.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
                    controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailCallback.profilePlanId, this, this@SetVoiceMailCallback.controller, this@SetVoiceMailCallback.profilePlanServiceId))
                    this@SetVoiceMailCallback.obs.resumeWith(Result.success(this))
                }
                response.error?.run {
                    this@SetVoiceMailCallback.obs.resumeWith(Result.success(null))
                }
            }
        } else {
            var response: ResponseModel<*> = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            (response.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
                controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailCallback.profilePlanId, this, this@SetVoiceMailCallback.controller, this@SetVoiceMailCallback.profilePlanServiceId))
                this@SetVoiceMailCallback.obs.resumeWith(Result.success(this))
            }
            response.error?.run {
                this@SetVoiceMailCallback.obs.resumeWith(Result.success(null))
            }
        }
    }
}
