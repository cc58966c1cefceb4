/*
 * Describes the "call.notify.update" message, which reports participants added to or removed from
 * one call.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
class UpdateNotify :
    EndpointNotificationType<UpdateNotify.Params> {
    override var version: Double = 1.0
    override var method: String = "call.notify.update"
    override var id: String? = null
    override lateinit var params: Params

    /**
     * Both lists default to null, so an update may carry only additions, only removals, or
     * neither, and readers must null-check each.
     */
    @Serializable
    class Params(
        var callID: String,
        var added: Array<PublicCall.CallParticipant>? = null,
        var removed: Array<PublicCall.CallParticipant>? = null
    ) : NetworkObject()
}
