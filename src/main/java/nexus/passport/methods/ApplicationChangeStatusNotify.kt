/*
 * Declares the notification for one application's changed state; its params subclass
 * PassportManager.Application and so inherit all of its fields, and id defaults to null.
 */
package nexus.passport.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class ApplicationChangeStatusNotify: EndpointNotificationType<ApplicationChangeStatusNotify.Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var method: String = "application.changed.notification"
    override var version: Double = 1.0
    
    @Serializable
    class Params: PassportManager.Application()
}
