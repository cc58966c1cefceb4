package nexus.core.methods

import kotlinx.serialization.Serializable

/**
 * id is non-null here; error and result are nullable.
 */
interface EndpointRequestType<Params, Response : Any?> {
    var id: String
    var version: Double
    var method: String
    @Serializable
    var error: EndpointError?
    @Serializable
    var params: Params
    @Serializable
    var result: Response?
}
