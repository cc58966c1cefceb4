package nexus.chatui.messagelist

import nexus.chat.models.MessageObject

// Orders messages newest first by message id.
private class NextMessagesDescendingComparator : Comparator<MessageObject> {
    override fun compare(a: MessageObject, b: MessageObject): Int {
        // Passing b before a reverses the natural order; equal ids compare as 0.
        return compareValues(b.messageId, a.messageId)
    }
}
