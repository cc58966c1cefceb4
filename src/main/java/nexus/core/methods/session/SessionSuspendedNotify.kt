/*
 * Describes the "session.suspended" notification, whose params are an EndpointErrorObj; as with
 * the other notifications, id starts out null.
 */
package nexus.core.methods.session

import nexus.core.methods.EndpointErrorObj
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class SessionSuspendedNotify : EndpointNotificationType<EndpointErrorObj> {
    override var id: String? = null
    override var version = 1.0
    override var method: String = "session.suspended"
    /**
     * This must be assigned before it is read.
     */
    override lateinit var params: EndpointErrorObj
}
