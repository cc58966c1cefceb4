/*
 * Open base class with no fields, extended by the payload and message types here.
 */
package nexus.core.methods

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class NetworkObject
