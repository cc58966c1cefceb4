package nexus.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.GetProfile
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class BillingController: AnyController() {

    /**
     * Returns at once; the request and saves run on an unawaited IO coroutine.
     */
    fun updateProfilePlans(language: String, force: Boolean) { CoroutineScope(Dispatchers.IO).launch {

        val getProfile = core.network.request(GetProfile(GetProfile.Params()))

        getProfile.result?.also { profile ->

            try {

                val forUpdate = ArrayList<ProfilePlan>()

                core.database.run {
                    // all plans when forced, otherwise only those with changes
                    profile.plans.filterTo(forUpdate) { plan -> force || plan.changed }
                }

                // An exception from one save skips all remaining plans.
                for(profilePlan in forUpdate) {
                    saveProfilePlan(language, profilePlan, true)
                }

            } catch(e: Exception) {
                Logger.log("updateProfilePlans", e)
            }
        }

        // Checked apart from result, so a response with both gets both handled.
        getProfile.error?.also { error ->
            Logger.log("updateProfilePlans", error)
        }
    }
    }

}
