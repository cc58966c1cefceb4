/*
 * Models the billing.profile.plan.external.validate request: Params name a provider and carry
 * Credentials with an optional Login or Phone. The Response reports the outcome as a
 * ValidateStatus and an optional note, and extends NetworkObject rather than ProfilePlan.
 */
package nexus.billing.methods.requests.profileplan.external

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable data class ProfilePlanValidate(override var params: ProfilePlanValidate.Params): EndpointRequestType<ProfilePlanValidate.Params, ProfilePlanValidate.Response> {
    override var method: String = "billing.profile.plan.external.validate"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: ProfilePlanValidate.Response

    class Login(
        var username: String, var password: String
    ) : NetworkObject()

    class Phone(
        var number: String
    ) : NetworkObject()

    /**
     * Neither member has a default, so callers must pass null explicitly for any part they leave
     * out.
     */
    class Credentials(
        var login: Login?, var phone: Phone?
    ) : NetworkObject()

    @Serializable
    class Params(
        var providerID: String, var credentials: Credentials
    ) : NetworkObject() {

    }

    enum class ValidateStatus() {
        valid,
        incorrectPassword,
        passwordNotYetSet,
        invalidCode,
        invalidIdentifier
    }

    /**
     * status is non-null, so every Response holds exactly one of the five ValidateStatus values,
     * while note may be null.
     */
    @Serializable
    class Response(
        var status: ValidateStatus, var note: String?
    ) : NetworkObject() {

    }

}
