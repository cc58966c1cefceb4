/*
 * Orders channel members by their role field.
 */
package nexus.chatui.chat

import nexus.chat.models.ChannelMemberObject

class RoleComparator : Comparator<ChannelMemberObject> {
    override fun compare(first: ChannelMemberObject, second: ChannelMemberObject): Int {
        // null-safe ordering by role
        return compareValues(first.role, second.role)
    }
}
