/*
 * Builds a billing.plans request, version 1.0, with empty parameters and a response holding an
 * array of Plan. Each instance gets an uppercase random UUID id; error and result are lateinit, so
 * reading either before it is set throws.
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
 * This method returns list of all available plans.
 *
 * @Method: billing.plans
 *
 * @Version: 1.0
 */
@Serializable
data class GetAllPlans(
        override var params: Params
): EndpointRequestType<GetAllPlans.Params, GetAllPlans.Response>{

    @Serializable
    class Params: NetworkObject() {
    }

    /**
     * Arrays compare by identity, so equals on two Responses ignores plan contents.
     */
    @Serializable
    data class Response(
            var plans: Array<Plan>
    ) : NetworkObject()

    /** @Override */
    override var method="billing.plans"
    /** @Override */
    override lateinit var error: EndpointError
    /** @Override */
    override lateinit var result: GetAllPlans.Response
    /** @Override */
    override var id= UUID.randomUUID().toString().uppercase()
    /** @Override */
    override var version= 1.0
}
