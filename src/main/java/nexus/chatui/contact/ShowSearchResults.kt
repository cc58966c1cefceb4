/*
 * Hides the spinner and shows search results, leaving empty-state views untouched.
 */
package nexus.chatui.contact

import android.view.View
import nexus.chat.models.ChannelObject

internal fun SelectContactActivity.showSearchResults(res: List<ChannelObject>) {
    progressBar.visibility = View.GONE
    chatsAdapter?.submitList(res)
}
