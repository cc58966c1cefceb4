/*
 * Sorts messages by messageId, highest first, by swapping the compared arguments.
 */
package nexus.chatui.messagelist

import nexus.chat.models.MessageObject

private class MessageIdDescending : Comparator<MessageObject> {
    override fun compare(a: MessageObject, b: MessageObject): Int = compareValues(b.messageId, a.messageId)
}
