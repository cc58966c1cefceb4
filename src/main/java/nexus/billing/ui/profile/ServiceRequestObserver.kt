/*
 * Reacts to a service request result: it shows the fragment's progress dialog while loading and
 * dismisses it on success. On error it dismisses the dialog, shows a repeat-request error dialog
 * and restores the forward switch.
 */
package nexus.billing.ui.profile

import kotlin.jvm.internal.Lambda

import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.profile.ProfileService

private class ServiceRequestObserver(
        private val fragment: ProfilePlanViewFragment,
        private val service: ProfileService
) : Lambda<Unit>(1), (Resource<Boolean>) -> Unit {
    override fun invoke(it: Resource<Boolean>) {
        when (it.status) {
            Resource.Status.LOADING -> {
                fragment.progressDialog.show()
            }
            Resource.Status.SUCCESS -> {
                fragment.progressDialog.dismiss()
            }
            Resource.Status.ERROR -> {
                fragment.progressDialog.dismiss()
                ViewUtils.showErrorDialog(
                        fragment.requireActivity(),
                        null,
                        fragment.getString(R.string.request_error_repeat),
                        false
                )
                // Request failed: restore the switch to the service's current state
                fragment.updateForward = false
                // The switch ends checked only when the service has a simcard that is forwarded;
                // with no simcard it is unchecked.
                fragment.forwardItem.forwardSwitch.isChecked =
                        service.simcard != null && service.simcard!!.forwarded
            }
            else -> {
            }
        }
    }
}
