/*
 * Handles a failed log-out by closing the fragment's progress dialog and then showing a generic
 * retry error dialog.
 */
package us.jalrelin.app.ui.settings.account

import io.reactivex.rxjava3.functions.Consumer

import nexus.appui.utils.ViewUtils
import nexus.chatui.R

internal class LogOutErrorConsumer(
    private val fragment: EditAccountFragment
) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Closed first so the progress dialog does not stay open along with the error dialog.
        fragment.progressDialog.dismiss()
        ViewUtils.showErrorDialog(fragment.requireActivity(), null, fragment.getString(R.string.request_error_repeat), false)
    }
}
