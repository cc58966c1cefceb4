package nexus.billing.methods.requests.plan

import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Endpoint method:
 * This method selects a plan and returns the
 * newly selected plan.
 *
 * @Method: billing.plan.select
 *
 * @Version: 1.0
 */
@Serializable
data class PlanSelect(
        override var params: Params
): EndpointRequestType<PlanSelect.Params, PlanSelect.Response>{

    /**
     * Identifies the plan to make the selected one.
     */
    @Serializable
    class Params(
            var planID: String
    ): NetworkObject() {
    }

    /**
     * Extends ProfilePlan rather than Plan, so the result's shape differs from GetPlan.Response
     * even though both concern one plan.
     */
    @Serializable
    class Response: ProfilePlan()

    /** @Override */
    override var method="billing.plan.select"
    /** @Override */
    override lateinit var error: EndpointError
    /** @Override */
    override lateinit var result: PlanSelect.Response
    /** @Override */
    override var id= UUID.randomUUID().toString().uppercase()
    /** @Override */
    override var version= 1.0
}
