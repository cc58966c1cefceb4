/*
 * Mutable notification message with a method name, an optional id, typed params and a version that
 * defaults to API_VERSION.
 */
package nexus.core.methods

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class EndpointNotification<Params : NetworkObject> : NetworkObject(), EndpointNotificationType<Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = API_VERSION
    override var method: String = ""
}
