/*
 * Describes the notification message announcing updated access views, carrying a single numeric
 * syncViews parameter.
 */
package nexus.core.methods.access

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class AccessViewUpdatedNotify : EndpointNotificationType<AccessViewUpdatedNotify.Params> {

    override var id: String? = null
    /**
     * Has no initial value, so it must be assigned before any read or Kotlin throws.
     */
    override lateinit var params: Params
    override var method: String =  "access.views.updated.notification"
    override var version: Double = 1.0

    @Serializable
    class Params(val syncViews: Double) : NetworkObject()
}
