/*
 * Describes the "call.notify.event" message, whose params are a whole PublicCall rather than a
 * nested Params class.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
class EventNotify :
    EndpointNotificationType<PublicCall> {
    override var version: Double = 1.0
    override var method: String = "call.notify.event"
    override var id: String? = null
    override lateinit var params: PublicCall
}
