/*
 * Notification under server.internal.error with empty params and a null id; params is lateinit, so
 * it can't be read until assigned.
 */
package nexus.core.methods.system

import nexus.core.methods.EmptyObject
import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable

@Serializable
class ServerErrorNotify : EndpointNotificationType<EmptyObject> {
    override var id: String? = null
    override lateinit var params: EmptyObject
    override var version = 1.0
    override var method = "server.internal.error"
}
