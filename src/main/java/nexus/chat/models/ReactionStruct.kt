/*
 * Holds a reaction, whether it was reacted, and a count defaulting to zero.
 */
package nexus.chat.models

import nexus.core.methods.Serializable

@Serializable
class ReactionStruct(
        var reaction: String,
        var reacted: Boolean,
        var count: Int = 0
)
