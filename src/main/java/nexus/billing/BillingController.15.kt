package nexus.billing

import nexus.billing.methods.requests.profileplan.ProfilePlanRemove
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController: AnyController() {

    // Sends a plan removal request over the socket and reports whether the plan was removed.
    suspend fun requestPlanRemove(
        profilePlanId: String
    ): Boolean {
        var success = false
        val req = ProfilePlanRemove(ProfilePlanRemove.Params(
            profilePlanId
        ))

        val response = core.network.request(req, NetworkController.RequestType.SOCKET)

        // The local row is deleted only when the server returned a result.
        if (response.result != null)
            core.database.run { db ->
                db.getProfilePlanDB().delete(profilePlanId)
                success = true
            }

        val error = response.error
        if (error != null) {
            Logger.log("requestPlanRemove", error)
            // An error forces false even when a result also arrived and the local row was already
            // deleted.
            success = false
        }

        return success
    }
}
