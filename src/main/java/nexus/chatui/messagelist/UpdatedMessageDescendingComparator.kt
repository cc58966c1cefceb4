package nexus.chatui.messagelist

import nexus.chat.models.MessageObject

// Orders messages newest first by message id.
private class UpdatedMessageDescendingComparator : Comparator<MessageObject> {
    override fun compare(a: MessageObject, b: MessageObject): Int {
        // Arguments are swapped for descending order; equal ids return 0, keeping ties unordered.
        return compareValues(b.messageId, a.messageId)
    }
}
