/*
 * Defines the system.websocketReady notification, whose params report account, app version,
 * platform and session, with an optional debug flag and new token.
 */
package nexus.core.methods.system

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class WsReadyNotify : EndpointNotificationType<WsReadyNotify.Params> {

    @Serializable
    class Params(var accountID: String,
                 var appVersion: String,
                 val platform: String,
                 val sessionID: String,
                 val debug: Boolean? = null,
                 val newToken: String? = null): NetworkObject()

    override var id: String? = null
    override var version: Double = 1.0
    override var method = "system.websocketReady"

    override lateinit var params: Params


}
