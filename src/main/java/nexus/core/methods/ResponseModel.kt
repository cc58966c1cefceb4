/*
 * Holds a response's method, id and version, plus an optional result and an optional error.
 */
package nexus.core.methods

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class ResponseModel<T>(
    var method: String,
    var id: String,
    var version: Double,
    var result: T? = null,
    var error: EndpointError? = null,
)
