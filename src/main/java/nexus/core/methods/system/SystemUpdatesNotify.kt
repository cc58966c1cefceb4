/*
 * Defines the system.updates notification, whose params bundle a sequence number with optional
 * arrays of public channels, calls, profiles and contacts plus other strings.
 */
package nexus.core.methods.system

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.methods.publicmethods.PublicProfile

@Serializable
class SystemUpdatesNotify : EndpointNotificationType<SystemUpdatesNotify.Params> {
    @Serializable
    open class Params(var seq: Int,
                      var channel: Array<PublicChannel>? = null,
                      var call: Array<PublicCall>? = null,
                      var profile: Array<PublicProfile>? = null,
                      var contact: Array<PublicContact>? = null,
                      var other: Array<String>? = null
    ): NetworkObject()

    override var id: String? = null
    override var version: Double = 1.0
    override var method = "system.updates"

    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    override lateinit var params: Params
}
