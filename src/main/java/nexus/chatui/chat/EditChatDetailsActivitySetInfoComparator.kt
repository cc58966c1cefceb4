/*
 * Sorts channel roles by name with compareValues, which places a null name before any non-null
 * one.
 */
package nexus.chatui.chat

import nexus.chat.models.ChannelRoleObject

class EditChatDetailsActivitySetInfoComparator: Comparator<ChannelRoleObject> {
    override fun compare(lhs: ChannelRoleObject, rhs: ChannelRoleObject) = compareValues(lhs.name, rhs.name)
}
