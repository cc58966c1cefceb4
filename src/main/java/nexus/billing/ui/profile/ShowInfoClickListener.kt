/*
 * Click callback that pushes an info screen for the captured plan, whichever view was clicked.
 */
package nexus.billing.ui.profile

import android.view.View
import nexus.billing.models.PlanObject

private class ShowInfoClickListener(private val fragment: ProfilePlanViewFragment, private val planObject: PlanObject) : (View) -> Unit{
    override fun invoke(it: View) {
        fragment.pushFragment(ShowInfoFragment.getInstance(planObject))
    }
}
