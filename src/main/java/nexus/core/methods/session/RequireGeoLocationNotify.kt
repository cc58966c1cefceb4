/*
 * Declares the notification with method "session.set.geolocation.notification", whose params carry
 * no fields; its id stays null unless something sets it.
 */
package nexus.core.methods.session

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class RequireGeoLocationNotify : EndpointNotificationType<RequireGeoLocationNotify.Params> {
    override var id: String? = null
    override var version = 1.0
    override var method: String = "session.set.geolocation.notification"
    /**
     * Reading params before it is assigned throws, because lateinit has no default.
     */
    override lateinit var params: Params

    @Serializable
    class Params : NetworkObject()
}
