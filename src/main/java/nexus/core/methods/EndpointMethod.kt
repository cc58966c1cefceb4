package nexus.core.methods

import com.squareup.moshi.JsonClass

/**
 * A json serializable class
 * @property method endpoints call method
 */
@JsonClass(generateAdapter = true)
data class EndpointMethod(
    var method: String,
    var id: String? = null
) : NetworkObject() {}
