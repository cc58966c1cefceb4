/*
 * Handles a delete request's result by managing the progress dialog and a separate confirmation
 * dialog, then leaving the screen or showing an error.
 */
package nexus.billing.ui.profile

import android.app.Dialog
import kotlin.jvm.internal.Ref
import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.billing.R

/**
 * The dialog is held in a mutable reference that is read only when a result arrives, so a dialog
 * assigned after this handler is created is still dismissed.
 */
private class DeleteDialogResultHandler(private val fragment: ProfilePlanViewFragment, private val dialog: Ref.ObjectRef<Dialog?>) : (Resource<Boolean>) -> Unit{
    override fun invoke(it: Resource<Boolean>) {
        when(it.status){
            Resource.Status.LOADING -> fragment.progressDialog.show()
            Resource.Status.SUCCESS -> {
                fragment.progressDialog.dismiss()
                // A null reference element means no dialog was set, and the dismiss is skipped.
                dialog.element?.dismiss()
                fragment.requireActivity().supportFragmentManager.popBackStack()
            }
            Resource.Status.ERROR -> {
                fragment.progressDialog.dismiss()
                dialog.element?.dismiss()
                ViewUtils.showErrorDialog(fragment.requireActivity(), null, fragment.getString(R.string.request_error_repeat))
            }
        }
    }
}
