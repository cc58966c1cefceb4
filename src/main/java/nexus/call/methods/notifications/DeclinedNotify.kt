/*
 * Describes the "call.notify.declined" message, whose params name a call, an endpoint and a
 * decline reason.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class DeclinedNotify :
    EndpointNotificationType<DeclinedNotify.Params> {
    override var version: Double = 1.0
    override var method: String = "call.notify.declined"
    override var id: String? = null
    /**
     * This property is not set at construction, and reading it before it is assigned throws.
     */
    override lateinit var params: Params

    @Serializable
    class Params(
        var callID: String,
        var endpointID: String,
        var reason: DeclineReason
    ) : NetworkObject()

    /**
     * Only these two values exist, so any other reason cannot be represented.
     */
    enum class DeclineReason {
        busy, answeredElsewhere
    }
}
