/*
 * Describes the "call.notify.invite" message, which, like EventNotify, takes a full PublicCall as
 * params and differs only in its method string.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
class InviteNotify :
    EndpointNotificationType<PublicCall> {
    override var version: Double = 1.0
    override var method: String = "call.notify.invite"
    override var id: String? = null
    override lateinit var params: PublicCall
}
