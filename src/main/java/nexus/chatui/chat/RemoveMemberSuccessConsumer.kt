/*
 * After a member is removed successfully, closes the progress dialog and shows a toast built from
 * two strings.
 */
package nexus.chatui.chat

import io.reactivex.rxjava3.functions.Consumer
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils

internal class RemoveMemberSuccessConsumer(private val fragment: ChatDetailsFragment) : Consumer<ChannelUpdate.Response> {
    override fun accept(it: ChannelUpdate.Response) {
        fragment.progressDialog.dismiss()
        // The toast text joins the user string and the removal string with a single space, giving
        // "<user> <remove_from_channel>" for a broadcast channel and "<user> <remove_from_group>"
        // otherwise.
        val string = java.lang.String.format(
            "%s %s",
            *arrayOf(
                fragment.getString(R.string.user),
                fragment.getString(if (fragment.channel!!.isBroadcast) R.string.remove_from_channel else R.string.remove_from_group)
            )
        )
        ChatUiUtils.toast(fragment.requireContext(), string)
    }
}
