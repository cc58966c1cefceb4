/*
 * An entry of TenorResult.results; id, url, tags and media all default to null.
 */
package nexus.chat.methods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class TenorObject(
    var id: String? = null,
    var url: String? = null,
    var tags: Array<String>? = null,
    var media: Array<TenorMedia>? = null
) : NetworkObject()
