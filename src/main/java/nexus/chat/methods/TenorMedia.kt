/*
 * Holds two optional Gif variants of one item, null by default.
 */
package nexus.chat.methods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class TenorMedia(
    var tinygif: Gif? = null,
    var tinymp4: Gif? = null
) : NetworkObject()
