/*
 * Serializable model with no properties, carried as an empty JSON object.
 */
package nexus.core.methods

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class EmptyObject : NetworkObject() {}
