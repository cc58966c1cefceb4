/*
 * Handles a failed link request for ChatDetailsFragment by restoring the link controls and showing
 * an untitled retry error dialog.
 */
package nexus.chatui.chat

import android.view.View
import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.chatui.R

internal class SetDataLinkErrorConsumer(private val fragment: ChatDetailsFragment) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Hides the link progress indicator and shows copyGenBtn again, so the user can retry
        // after the dialog.
        fragment.linkProgress.visibility = View.GONE
        fragment.copyGenBtn.visibility = View.VISIBLE
        ViewUtils.showErrorDialog(
            fragment.requireActivity(),
            null,
            fragment.getString(R.string.request_error_repeat),
            false
        )
    }
}
