package nexus.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.plan.Plan
import nexus.billing.methods.requests.plan.GetPlan
import nexus.core.kit.AnyController
import nexus.core.util.Logger

// ─── BillingController ────────────────────────────────────────────────────────

class BillingController : AnyController() {

    /**
     * Suspends until the request callback fires; yields the plan on success, or null after logging
     * when the response carries an error.
     */
    suspend fun requestGetPlan(
        planId: String
    ): Plan? = suspendCancellableCoroutine<Plan?> { obs ->
        val req = GetPlan(GetPlan.Params(planId))
        // If the response has neither result nor error, the caller stays suspended until
        // cancelled.
        core.network.request(req) { response ->
            response.result?.let { publicPlan ->
                obs.resume(publicPlan)
            }
            response.error?.let { err ->
                Logger.log("requestGetPlan", err)
                obs.resume(null)
            }
        }
    }

}
