/*
 * Builds a "session.location.set" request whose params wrap a single GeoLocation point; like the
 * other requests, it gets a random uppercase id and an empty response type.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetLocation(override var params: Params) : EndpointRequestType<SetLocation.Params, SetLocation.Response> {
    /**
     * Neither error nor result holds a value until it is assigned, and reading an unset one
     * throws.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var method: String = "session.location.set"
    override var version: Double = 1.0

    @Serializable
    data class Params(var geo: GeoLocation) : NetworkObject()

    @Serializable
    class Response : NetworkObject()

    /**
     * The constructor takes longitude first and latitude second, and nothing here checks that
     * either value is in range.
     */
    @Serializable
    class GeoLocation(var longitude: Double, var latitude: Double) : NetworkObject()
}
