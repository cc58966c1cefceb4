/*
 * Shows a chat list by hiding the spinner, then showing either the list or the empty-state text,
 * never both.
 */
package nexus.chatui.contact

import android.view.View
import nexus.chat.models.ChannelObject

internal fun SelectContactActivity.showChats(list: List<ChannelObject>) {
    progressBar.visibility = View.GONE
    recyclerView.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    emptyTv.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    chatsAdapter?.submitList(list)
}
