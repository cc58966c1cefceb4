/*
 * Click callback that asks the owning fragment to activate one service of one plan.
 */
package nexus.billing.ui.profile

import android.view.View
import nexus.billing.methods.profile.ProfileService
import nexus.billing.models.PlanObject

private class ActivateServiceClickListener(
    private val planObject: PlanObject,
    private val fragment: ProfilePlanViewFragment,
    private val service: ProfileService
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The clicked view plays no part; only the plan id and service id captured at construction
        // are sent, in that order.
        fragment.activeService(planObject.id, service.id)
    }
}
