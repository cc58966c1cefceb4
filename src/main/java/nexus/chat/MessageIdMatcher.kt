/*
 * Predicate that matches a PublicMessage whose string id parses to the given numeric messageId.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicMessage

internal class MessageIdMatcher(
  private val messageId: Long
): (PublicMessage) -> Boolean {
  override fun invoke(publicMessage:PublicMessage): Boolean {
    // parseLong throws NumberFormatException for an empty or non-numeric id instead of returning
    // false.
    return java.lang.Long.parseLong(publicMessage.id) == messageId
  }
}
