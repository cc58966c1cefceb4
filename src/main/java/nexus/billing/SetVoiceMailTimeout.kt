/*
 * Timer task that ends a voice mail set request that got no answer in time. It resumes the waiting
 * coroutine through a requestTimeOutError model, using the same result and error checks as the
 * callback and the decoder. It then cancels the timer and drops the pending request entry.
 */
package nexus.billing

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class SetVoiceMailTimeout(private val request: EndpointRequestType<*, *>,
                          private val timer: Timer,
                          private val networkController: NetworkController,
                          private val controller: BillingController,
                          private val obs: CancellableContinuation<ProfilePlanServiceVoiceMailSet.Response?>,
                          private val profilePlanId: String,
                          private val profilePlanServiceId: String) : TimerTask() {
    override fun run() {
        var response: ResponseModel<*> = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        (response.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
            controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailTimeout.profilePlanId, this, this@SetVoiceMailTimeout.controller, this@SetVoiceMailTimeout.profilePlanServiceId))
            this@SetVoiceMailTimeout.obs.resumeWith(Result.success(this))
        }
        response.error?.run {
            this@SetVoiceMailTimeout.obs.resumeWith(Result.success(null))
        }
        // Timer.cancel discards every task still scheduled on this timer, not only this one.
        this.timer.cancel()
        // Drops the entry kept under this request id in networkController.requests after the
        // caller has already been resumed.
        this.networkController.requests.remove(this.request.id)
        Log.e(this.networkController.TAG, "TimeOut: " + this.request.method)
    }
}
