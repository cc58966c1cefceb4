/*
 * Declares the notification that carries a batch of applications as an array of
 * PassportManager.Application; id defaults to null, and reading params before it is assigned
 * throws.
 */
package nexus.passport.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ApplicationSyncNotify: EndpointNotificationType<ApplicationSyncNotify.Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var method: String = "application.sync.notification"
    override var version: Double = 1.0
    
    @Serializable
    class Params(var applications: Array<PassportManager.Application>): NetworkObject()
}
