/*
 * Describes the "call.notify.info" message, whose params carry only a call ID.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class InfoNotify :
    EndpointNotificationType<InfoNotify.Params> {
    override var version: Double = 1.0
    override var method: String = "call.notify.info"
    override var id: String? = null
    /**
     * This property stays unset until it is assigned, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var params: Params

    @Serializable
    class Params(var callID: String) : NetworkObject()
}
