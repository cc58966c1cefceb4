/*
 * Defines the serializable request for the "account.delete" method. Callers build it from Params
 * holding a referenceID, and each instance gets its own id. The error and result properties stay
 * unset until something assigns them from the reply. The Error object lists the numeric codes that
 * reply can carry.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class DeleteAccount (override var params: Params):EndpointRequestType<DeleteAccount.Params, DeleteAccount.Response> {

    override var method: String =
        "account.delete"

    /**
     * Each new instance draws a fresh random UUID and uppercases it, so two requests built from
     * equal params still get different ids.
     */
    override var id: String =
        UUID
            .randomUUID()
            .toString()
            .uppercase()

    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error:
            EndpointError

    override lateinit var result:
            Response

    override var version:
            Double = 1.00

    /**
     * Numeric error codes for this method, all within 100701 to 100705.
     */
    object Error {
        const val otcMethodNotAvailable: Int =
            100702

        const val passwordMethodNotAvailable: Int =
            100703

        const val wrongPassword: Int =
            100704

        const val couldNotValidateCode: Int =
            100705

        const val accountNotFound: Int =
            100701
    }

    @Serializable
    data class Params(

        var referenceID:
                String

    ): NetworkObject()

    @Serializable
    data class Response(

        var scheduledAt:
                Double? = null,

        var message:
                String? = null

    ):NetworkObject()

}
