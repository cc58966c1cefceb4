/*
 * Handles a failed blacklist update for ChatDetailsFragment by closing the progress dialog and
 * then showing an error dialog titled with the error string.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.appui.utils.ViewUtils
import nexus.chat.methods.ChatErrors
import nexus.chatui.R
import nexus.core.methods.EndpointError

internal class BlacklistUpdateErrorConsumer(private val fragment: ChatDetailsFragment) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // The generic retry message is the default. Only an EndpointError with the
        // no-permission-to-update-blacklist code selects the permission message instead.
        var error = R.string.request_error_repeat
        if (it is EndpointError && it.id == ChatErrors.chatChannelNoPermissionToUpdateBlacklist.code) {
            error = R.string.have_permission_to_update_blacklist
        }
        fragment.progressDialog.dismiss()
        ViewUtils.showErrorDialog(
            fragment.requireActivity(),
            fragment.getString(R.string.error),
            fragment.getString(error),
            false
        )
    }
}
