/*
 * Describes one "account.set.autodelete" call: an instance carries the days count in params plus
 * routing fields, and the server's days value is read from result once it has been assigned.
 */
package nexus.core.methods.account

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetAutoDelete(override var params: SetAutoDelete.Params):
        EndpointRequestType<SetAutoDelete.Params, SetAutoDelete.Response> {
    override var method: String = "account.set.autodelete"
    /**
     * Each instance gets a fresh uppercase UUID; Locale.ROOT keeps the uppercasing independent of
     * the device locale.
     */
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    @Serializable
    data class Params(var days: Int): NetworkObject()

    @Serializable
    data class Response(var days: Int): NetworkObject()
}
