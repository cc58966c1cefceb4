/*
 * Builds a "session.set.trusted" request that sends a single reference ID string; error and result
 * are lateinit, and the response holds no fields.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * This is a plain class rather than a data class, so two instances are equal only when they are
 * the same object.
 */
class SetTrusted(override var params: Params) : EndpointRequestType<SetTrusted.Params, SetTrusted.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "session.set.trusted"
    /**
     * The id is generated once per instance, at construction, as an uppercase random UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    @Serializable
    data class Params(var referenceID: String) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
