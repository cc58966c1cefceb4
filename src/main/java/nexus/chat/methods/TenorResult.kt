/*
 * Carries weburl, next and a TenorObject array; every field may be null.
 */
package nexus.chat.methods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class TenorResult(
    var weburl: String? = null,
    var next: String? = null,
    var results: Array<TenorObject>? = null
) : NetworkObject()
