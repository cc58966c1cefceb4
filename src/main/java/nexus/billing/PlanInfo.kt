/*
 * Finds one profile plan by ID among the controller's plans for the current language and reports
 * its title, logo and first service asset number through the callback.
 */
package nexus.billing

import kotlinx.coroutines.CoroutineScope
import nexus.billing.models.getPlanDesc
import nexus.core.NCPCore

internal suspend fun CoroutineScope.getPlanInfo(
    controller: BillingController,
    profilePlanId: String,
    callback: (planTitle: String?, planLogoAsset: String?, planCumSubDiscText: String?) -> Unit
) {

    val plans = controller.getProfilePlans(NCPCore.currentLanguage)
    val profileDetails = plans.find { it.id == profilePlanId }

    // With no matching plan the callback is never invoked.
    if (profileDetails != null) {

        val planCumSubDisc =
            profileDetails.plan.services.find { it.asset != null }?.asset?.number

        // The description title wins over the plan info name; the logo has no fallback.
        callback(
            profileDetails.getPlanDesc()?.title ?: profileDetails.planInfo.name,
            profileDetails.getPlanDesc()?.logo,
            planCumSubDisc
        )
    }
}
