/*
 * Defines the call-answered notification, at version 1.0 under call.notify.answer, with params
 * naming the call and the endpoint.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class AnswerNotify: EndpointNotificationType<AnswerNotify.Params>
{
    override var id: String? = null
    override var version: Double = 1.0
    override var method = "call.notify.answer"
    /**
     * Must be assigned before it is read, or reading it throws.
     */
    override lateinit var params: Params

    @Serializable
    class Params(
        var callID: String,
        var endpointID: String)
        : NetworkObject()
}
