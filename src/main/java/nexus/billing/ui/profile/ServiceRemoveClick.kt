/*
 * Click handler for a service row: it ignores the clicked view and asks the fragment to remove
 * that service, by plan id and service id.
 */
package nexus.billing.ui.profile

import android.view.View

import kotlin.jvm.internal.Lambda

import nexus.billing.methods.profile.ProfileService
import nexus.billing.models.PlanObject

private class ServiceRemoveClick(
        private val planObject: PlanObject,
        private val fragment: ProfilePlanViewFragment,
        private val service: ProfileService
) : Lambda<Unit>(1), (View) -> Unit {
    override fun invoke(it: View) {
        fragment.removeService(planObject.id, service.id)
    }
}
