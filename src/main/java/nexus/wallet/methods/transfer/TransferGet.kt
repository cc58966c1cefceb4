/*
 * Builds the request that fetches one transfer by its ID under method wallet.transfer, version
 * 1.0, and returns that transfer as its result.
 */
package nexus.wallet.methods.transfer

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Transfer

@Serializable
data class TransferGet(
    override var params: Params
) : EndpointRequestType<TransferGet.Params, TransferGet.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "wallet.transfer"
    /**
     * Each new instance, including one made by copy, gets a fresh uppercase random UUID, because
     * id is not a constructor property.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable data class Params (var transferID: String) : NetworkObject()

    @Serializable class Response : Transfer()

    object Error

}
