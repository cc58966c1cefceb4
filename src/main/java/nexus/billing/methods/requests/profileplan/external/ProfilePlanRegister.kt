/*
 * Models the billing.profile.plan.external.register request, which names a provider by providerID
 * and passes Credentials holding a Login, a Validate pair or both. The Response declares no fields
 * of its own, and error and result stay unset until assigned.
 */
package nexus.billing.methods.requests.profileplan.external

import java.util.Locale
import java.util.UUID

import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable data class ProfilePlanRegister(override var params: ProfilePlanRegister.Params): EndpointRequestType<ProfilePlanRegister.Params, ProfilePlanRegister.Response> {
    override var method: String = "billing.profile.plan.external.register"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: ProfilePlanRegister.Response

    class Login(
        var username: String, var password: String
    ) : NetworkObject()

    class Validate(
        var validationCode: String, var identifier: String
    ) : NetworkObject()

    /**
     * Both members default to null, so a Credentials can be built with either, both or neither
     * set; nothing here requires one to be present.
     */
    class Credentials(
        var login: Login? = null, var validated: Validate? = null
    ) : NetworkObject()

    @Serializable
    class Params(
        var providerID: String, var credentials: Credentials
    ) : NetworkObject() {

    }

    @Serializable
    class Response(

    ) : ProfilePlan()
}
