/*
 * Notification for channel.action.notify whose params hold an id, actionType and accountID. Unlike
 * the requests, its id defaults to null; params is lateinit and throws if read before it is set.
 */
package nexus.chat.methods.chat

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ChannelActionNotify : EndpointNotificationType<ChannelActionNotify.Params> {
    override var id: String? = null
    override var version: Double = 1.0
    override var method: String = "channel.action.notify"
    override lateinit var params: Params

    @Serializable
    class Params(
        var id: String,
        var actionType: String,
        var accountID: String
    ) : NetworkObject()
}
