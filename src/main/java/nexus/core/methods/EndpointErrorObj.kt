package nexus.core.methods

import com.squareup.moshi.JsonClass

/**
 * The endpoint error model
 */
@JsonClass(generateAdapter = true)
data class EndpointErrorObj(
    var id: Int,
    var reason: String,
    var identifier: String? = null,
    var possibleCauses: Array<String> = arrayOf(),
    var suggestedFixes: Array<String> = arrayOf(),
    var documentationLinks: Array<String> = arrayOf()
) : NetworkObject() {}
