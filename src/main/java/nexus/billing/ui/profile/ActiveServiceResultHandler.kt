/*
 * Turns each state of a plan-activation request into UI: a progress dialog while loading, then
 * leaving the screen or showing an error.
 */
package nexus.billing.ui.profile

import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.models.PlanObject

private class ActiveServiceResultHandler(private val fragment: ProfilePlanViewFragment) : (Resource<PlanObject>) -> Unit {
    override fun invoke(result: Resource<PlanObject>) {
        when(result.status){
            // The same shared progress dialog shown here is dismissed by both later branches.
            Resource.Status.LOADING -> fragment.progressDialog.show()
            Resource.Status.SUCCESS -> {
                fragment.progressDialog.dismiss()
                // The returned plan is not read; success only returns to the previous screen.
                fragment.requireActivity().supportFragmentManager.popBackStack()
            }
            Resource.Status.ERROR -> {
                fragment.progressDialog.dismiss()
                // The error dialog gets no title, only a generic retry message.
                ViewUtils.showErrorDialog(fragment.requireActivity(), null, fragment.getString(R.string.request_error_repeat))
            }
        }
    }
}
