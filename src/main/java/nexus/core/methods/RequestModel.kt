/*
 * Immutable request envelope of id, version, method and params; params may be null.
 */
package nexus.core.methods

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestModel<Params: NetworkObject?>(val id: String, val version: Double, val method: String, val params: Params): NetworkObject()
