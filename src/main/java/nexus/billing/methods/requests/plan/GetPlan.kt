/*
 * Builds a billing.plan request, version 1.0, that sends one planID and takes back a single plan.
 * Each instance gets a fresh uppercase UUID as id, and error and result stay unset until assigned.
 */
package nexus.billing.methods.requests.plan

import java.util.UUID

import nexus.billing.methods.plan.Plan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Endpoint method:
 * This method returns a plan.
 *
 * @Method: billing.plan
 *
 * @Version: 1.0
 */
@Serializable
data class GetPlan(
        override var params: Params
): EndpointRequestType<GetPlan.Params, GetPlan.Response>{

    @Serializable
    class Params(
            var planID: String
    ): NetworkObject() {
    }

    /**
     * Declares no members, so the result carries exactly Plan's fields, unwrapped.
     */
    @Serializable
    class Response: Plan()

    /** @Override */
    override var method="billing.plan"
    /** @Override */
    override lateinit var error: EndpointError
    /** @Override */
    override lateinit var result: GetPlan.Response
    /** @Override */
    override var id= UUID.randomUUID().toString().uppercase()
    /** @Override */
    override var version= 1.0
}
