/*
 * Builds a "session.language.set" request that carries one language string; error and result are
 * lateinit, and the response has no fields.
 */
package nexus.core.methods.session

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetLanguage(override var params: Params) : EndpointRequestType<SetLanguage.Params, SetLanguage.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    /**
     * Each instance gets a fresh uppercase random UUID, so two requests with the same params still
     * have different ids. Data-class equality ignores id because it is declared outside the
     * constructor.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var method: String = "session.language.set"
    override var version: Double = 1.0

    @Serializable
    data class Params(var lang: String) : NetworkObject()

    @Serializable
    class Response : NetworkObject()
}
