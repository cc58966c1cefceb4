/*
 * Gates plan activation on the first pending balance action and the first pending identity action,
 * activating on the main dispatcher.
 */
package nexus.billing.ui.profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.billing.getBillingKit
import nexus.billing.methods.profile.ProfilePlan
import nexus.core.NCPCore
import nexus.passport.getPassportKit

// Activates the plan only when both the balance and the identity checks pass
private suspend fun ProfilePlanViewFragment.checkAndActivate(actions: Array<ProfilePlan.Action>) {
    // No pending balance action counts as passed; a missing required amount is checked as 0, and a
    // missing delegate fails the check.
    val moneyCheck = actions.find {
        it.balance?.info?.state == ProfilePlan.Action.State.pending
    }?.let {
        getBillingKit(NCPCore.instance).controller.delegate?.checkBalance(it.balance?.info?.required
                ?: 0) ?: false
    } ?: true

    // Unlike the balance check, no pending identity action counts as failed, so a plan with no
    // pending actions is never activated here.
    val identCheck = actions.find {
        it.identity?.info?.state == ProfilePlan.Action.State.pending
    }?.let {
        // Only the first required identity entry is checked; an empty or missing list fails.
        val ident = it.identity?.info?.required?.firstOrNull() ?: return@let false
        getPassportKit(NCPCore.instance).controller.checkLevelIdentity(
            ident.country,
            ident.level
        )
    } ?: false

    if(moneyCheck && identCheck){
        withContext(Dispatchers.Main){
            activatePlan()
        }
    }
}
