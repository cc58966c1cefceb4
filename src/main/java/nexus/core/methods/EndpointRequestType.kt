package nexus.core.methods

import kotlinx.serialization.Serializable

/**
 * id is non-null here; implementers keep error and result as lateinit values.
 */
interface EndpointRequestType<Params, Response : Any?> {
    var id: String
    var version: Double
    var method: String
    @Serializable
    var error: EndpointError
    @Serializable
    var params: Params
    @Serializable
    var result: Response
}
