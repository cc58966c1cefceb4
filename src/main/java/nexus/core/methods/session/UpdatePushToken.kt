/*
 * Builds a "session.push.update" request that sends a push token along with its kind and a
 * devToken flag; TokenType lists the codes meant for tokenType.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

class UpdatePushToken(override var params: Params) : EndpointRequestType<UpdatePushToken.Params, UpdatePushToken.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "session.push.update"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * tokenType is a plain Int, so any value is accepted, and nothing here enforces the codes in
     * TokenType.
     */
    @Serializable
    data class Params(var devToken: Boolean, var tokenType: Int, var token: String) : NetworkObject()

    @Serializable
    class Response : NetworkObject()

    // Values for Params.tokenType
    object TokenType {
        const val IOS = 1
        const val IOS_VOIP = 2
        const val ANDROID_FCM = 3
        const val WEB = 4
    }
}
