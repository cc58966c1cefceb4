/*
 * Handles a failed request in ChatDetailsFragment by closing the progress dialog and showing an
 * untitled retry error dialog.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.chatui.R

internal class OnCreateViewErrorConsumer(private val fragment: ChatDetailsFragment) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        fragment.progressDialog.dismiss()
        ViewUtils.showErrorDialog(
            fragment.requireActivity(),
            null,
            fragment.getString(R.string.request_error_repeat),
            false
        )
    }
}
