/*
 * Orders photo entries by selectedTime in descending order, because b is compared against a.
 */
package nexus.chatui.widgets.chat

import nexus.chatui.utils.ChatImageUtils

class SelectedTimeDescendingComparator : Comparator<ChatImageUtils.PhotoEntry> {
    override fun compare(a: ChatImageUtils.PhotoEntry, b: ChatImageUtils.PhotoEntry): Int {
        return compareValues(b.selectedTime, a.selectedTime)
    }
}
