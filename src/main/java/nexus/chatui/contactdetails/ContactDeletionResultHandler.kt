/*
 * Turns the states of a contact-deletion request into UI: a progress dialog while loading, an
 * alert on success, and an error dialog on failure. The Boolean payload is never read, so the
 * SUCCESS status alone is treated as a completed deletion.
 */
package nexus.chatui.contactdetails

import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.chatui.R

internal class ContactDeletionResultHandler(
    private val fragment: ContactDetailsFragment
) : Function1<Resource<Boolean>, Unit> {

    override fun invoke(res: Resource<Boolean>) {
        res.apply {
            when (status) {
                Resource.Status.SUCCESS -> {
                    fragment.progressDialog.dismiss()
                    // finish is handed to the alert as its callback rather than called here.
                    // Closing the screen is therefore left to the dialog.
                    ViewUtils.showAlertDialog(
                        fragment.requireActivity(),
                        null,
                        fragment.getString(R.string.contact_deleted),
                        fragment::finish
                    )
                }

                Resource.Status.LOADING -> {
                    fragment.progressDialog.show()
                }

                Resource.Status.ERROR -> {
                    fragment.progressDialog.dismiss()
                    ViewUtils.showErrorDialog(
                        fragment.requireActivity(),
                        fragment.getString(R.string.error),
                        fragment.getString(R.string.request_error_repeat),
                        false
                    )
                }
            }
        }
    }
}
