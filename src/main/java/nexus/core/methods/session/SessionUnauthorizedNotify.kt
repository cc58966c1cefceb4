/*
 * Describes the "session.unauthorized" notification, which has the same shape as the suspended
 * notification and differs only in its method name.
 */
package nexus.core.methods.session

import nexus.core.methods.EndpointErrorObj
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class SessionUnauthorizedNotify : EndpointNotificationType<EndpointErrorObj> {
    override var id: String? = null
    override var version = 1.0
    override var method: String = "session.unauthorized"
    /**
     * This stays unset until assigned, and reading it earlier throws.
     */
    override lateinit var params: EndpointErrorObj
}
