/*
 * Models a request to send a verification code: Params names an identifier and its kind, and the
 * Response returns a codeId, a wait time and optional details on where the code went.
 */
package nexus.core.methods.auth

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class AuthSendCode(override var params: Params) : EndpointRequestType<AuthSendCode.Params, AuthSendCode.Response> {
    override var method: String = "auth.send.code"
    /**
     * The id is not a constructor property, so each new instance, including one made by copy(),
     * gets its own random uppercase UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    override lateinit var error: EndpointError
    override lateinit var result: Response

    object DeliveryType {
        const val call = "call"
        const val sms = "sms"
        const val email = "email"
        const val message = "message"
        const val notSend = "notSend"
    }
    object IDType {
        const val phone = "PHONE"
        const val email = "EMAIL"
        const val username = "USERNAME"
    }
    object Error {
        const val noPhoneOrEmail: Int = 301404
    }

    @Serializable
    data class Params(
        var identifier: String? = null,
        var type: String? = null
    ) : NetworkObject()

    @Serializable
    data class Response(
        var codeId: String,
        var waitTime: Double,
        var info: SentToInfo? = null
    ) : NetworkObject() {
        /**
         * The conversion truncates toward zero, so a waitTime of 2.9 gives 2.
         */
        val time: Int get() = waitTime.toInt()
    }

    @Serializable
    class SentToInfo(
        var deliveredBy: String? = null,
        var deviceName: String? = null,
        var platform: String? = null,
        var maskedHint: String? = null
    ) : NetworkObject()
}
