/*
 * Models the billing.profile.plan.external.providers request, which sends an empty Params and
 * expects a Response holding an array of Provider entries. error and result are lateinit, so
 * reading either before it is assigned throws.
 */
package nexus.billing.methods.requests.profileplan.external

import java.util.Locale
import java.util.UUID

import nexus.billing.methods.common.Provider
import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable data class GetProfilePlanProviders(override var params: GetProfilePlanProviders.Params): EndpointRequestType<GetProfilePlanProviders.Params, GetProfilePlanProviders.Response> {
    override var method: String = "billing.profile.plan.external.providers"
    /**
     * Each instance gets a new upper-case random UUID; equals and hashCode of this data class
     * compare only params and ignore it.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: GetProfilePlanProviders.Response

    @Serializable
    class Params(

    ) : NetworkObject() {


    }

    @Serializable
    class Response(
        var providers: Array<Provider>
    ) : ProfilePlan()
}
