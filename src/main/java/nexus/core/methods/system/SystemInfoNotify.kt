/*
 * Defines the system.info.notification message, whose params give a system's ID, name and color,
 * with optional thumbnail and description.
 */
package nexus.core.methods.system

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

class SystemInfoNotify : EndpointNotificationType<SystemInfoNotify.Params> {
    @Serializable
    class Params(var systemID: String,
                 var name: String,
                 var color: String,
                 var thumbnail: String? = null,
                 var description: String? = null): NetworkObject()

    /**
     * Left null by default, unlike the request types, which set a random UUID.
     */
    override var id: String? = null
    override var version: Double = 1.0
    override var method = "system.info.notification"

    override lateinit var params: Params
}
