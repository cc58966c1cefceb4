/*
 * Ends a channel creation attempt by closing the progress dialog, then either opening the new
 * channel's message list and closing the picker, or showing a create-chat error dialog when the
 * channel is null.
 */
package nexus.chatui.contact

import nexus.appui.utils.ViewUtils
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.helpers.OpenFragmentActivity
import nexus.chatui.messagelist.MessageListFragment

internal suspend fun SelectContactActivity.openChannelAfterCreate(channel: ChannelObject?) {
    progressDialog.dismiss()
    if (channel != null) {
        OpenFragmentActivity.getInstance(this, "MessageListFragment",
            MessageListFragment.getBundle(channel.channelId!!)
        )
        finish()
    } else {
        ViewUtils.showErrorDialog(
            this,
            null,
            getString(R.string.error_create_chat),
            false
        )
    }
}
