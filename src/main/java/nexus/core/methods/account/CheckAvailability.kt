/*
 * Describes a request about the availability of an account identifier; unlike AccountGetInfo, type
 * is a plain String, and result holds a single exists flag.
 */
package nexus.core.methods.account

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class CheckAvailability(
    override var params: Params,
) : EndpointRequestType<CheckAvailability.Params, CheckAvailability.Response> {
    override var method: String = "account.check.availability"

    /**
     * A new uppercase UUID per instance; it is not a constructor property, so the data class
     * equals and hashCode ignore it.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    @Serializable
    data class Params(
        var identifier: String,
        var type: String,
    ) : NetworkObject()

    @Serializable
    data class Response(
        var exists: Boolean
    ) : NetworkObject()

    override lateinit var error: EndpointError

    override lateinit var result: Response
}
