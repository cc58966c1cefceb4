package nexus.chat

import nexus.core.methods.publicmethods.PublicMessage

/**
 * Matches the message whose id equals [messageId].
 *
 * @property messageId A [Long]
 * */
internal class RequestMessageBeforeIdFilter(
    private val messageId: Long
) : (PublicMessage) -> Boolean {
    override fun invoke(message: PublicMessage): Boolean = message.id.toLong() == messageId
}
