/*
 * Describes a request that looks up an account's public profile from an identifier, read as a
 * number, email or username according to type; a reply fills result or error.
 */
package nexus.core.methods.account

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicProfile

@Serializable
data class AccountGetInfo(
    override var params: Params
) : EndpointRequestType<AccountGetInfo.Params, AccountGetInfo.Response> {
    override var method: String = "account.get.info"

    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    enum class IdentifierType {
        NUMBER, EMAIL, USERNAME
    }

    @Serializable
    data class Params(
        var identifier: String,
        var type: IdentifierType,
    ) : NetworkObject()

    @Serializable
    class Response(
        var profile: PublicProfile
    ) : NetworkObject()

    /**
     * Both are lateinit, so reading error or result before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError

    override lateinit var result: Response
}
