package nexus.chat.methods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * Serializable network object holding a GIF's url, preview, size and dims, each nullable and
 * defaulting to null.
 */
@Serializable
class Gif constructor(
    var url: String? = null,
    var preview: String? = null,
    var size: Int? = null,
    var dims: Array<Int>? = null
): NetworkObject()
