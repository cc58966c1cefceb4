package nexus.billing

import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController : AnyController() {

    /**
     * Registers a profile plan with the given provider over the socket and
     * saves the returned plan in the current language.
     */
    suspend fun requestProfilePlanRegister(
        providerId: String,
        login: ProfilePlanRegister.Login,
        validate: ProfilePlanRegister.Validate,
    ): PlanObject?
    {
        val credentials = ProfilePlanRegister.Credentials(
            login = login,
            validate = validate,
        )
        val params = ProfilePlanRegister.Params(
            providerId = providerId,
            credentials = credentials,
        )
        val req = ProfilePlanRegister(params = params)

        val timeOutSeconds: Long = 30
        val res = core.network.request(
            req,
            type = NetworkController.RequestType.SOCKET,
            timeOut = timeOutSeconds,
        )

        // Stays null when the response has no result, so callers get null for both a logged error
        // and an empty reply.
        var plan: PlanObject? = null
        res.result?.let {
            val lang = NCPCore.currentLanguage
            // The cast throws ClassCastException if the result is any other type.
            val profilePlan = it as ProfilePlan
            plan = saveProfilePlan(lang, profilePlan, true)
        }
        // Checked independently of the result, so a response carrying both still returns the saved
        // plan.
        res.error?.let { Logger.log(::requestProfilePlanRegister.name, it as Exception) }

        return plan
    }

}
