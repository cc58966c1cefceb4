/*
 * Models a balance query for one profile source: Params carries the source ID sent to
 * "wallet.profile.source.balance", and Response holds integer balance and credit values plus a
 * currency string.
 */
package nexus.wallet.methods.profile

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ProfileSourceBalanceGet(
    override var params: Params
) : EndpointRequestType<ProfileSourceBalanceGet.Params, ProfileSourceBalanceGet.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "wallet.profile.source.balance"
    /**
     * The ID is set per instance outside the constructor, so the data-class equals and hashCode
     * ignore it, and copy() gets a new ID.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    object Error

    @Serializable
    class Params(
        var profileSourceID: String
    ) : NetworkObject()

    @Serializable
    class Response(
        var balance: Int,
        var credit: Int,
        var currency: String
    ) : NetworkObject()
}
