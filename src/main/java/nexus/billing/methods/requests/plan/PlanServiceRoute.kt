package nexus.billing.methods.requests.plan

import java.util.UUID

import nexus.billing.methods.common.Route
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Endpoint method:
 * A plan's service access map. It determines
 * whether a service endpoint is available on
 * certain plan/tariff or not
 *
 * @Method: billing.plan.service.routes
 *
 * @Version: 1.0
 */
@Serializable
data class PlanServiceRoute(
        override var params: Params
)
    : EndpointRequestType<PlanServiceRoute.Params, PlanServiceRoute.Response>{

    /**
     * Both IDs are required, because the routes returned are those of one service under one plan.
     */
    @Serializable
    class Params(
            var planID: String,
            var serviceID: String
    ): NetworkObject() {
    }

    /**
     * Not a data class, so two responses are equal only if they are the same instance, whatever
     * their routes.
     */
    @Serializable
    class Response(
            var routes: Array<Route>
    ) : NetworkObject()

    /** @Override */
    override var method="billing.plan.service.routes"

    /** @Override */
    override lateinit var error: EndpointError
    /** @Override */
    override lateinit var result: PlanServiceRoute.Response
    /** @Override */
    override var id= UUID.randomUUID().toString().uppercase()
    /** @Override */
    override var version= 1.0
}
