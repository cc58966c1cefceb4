/*
 * Models a "url.check" request that sends one URL in Params and expects a single isExist flag back
 * in Response.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
public data class CheckUrlForFree(

    override var params: Params,

    ) : EndpointRequestType<CheckUrlForFree.Params, CheckUrlForFree.Response> {

    override var method: String = "url.check"

    /**
     * The id is set in the class body, so each new instance gets its own uppercase UUID string,
     * and so does a copy() made from it.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    /**
     * Stays unassigned until a reply sets it, so reading result or error before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: Response

    override lateinit var error: EndpointError

    // MARK: - Params
    @Serializable
    public data class Params(
        public var url: String
    ) : NetworkObject() {

    }

    // MARK: - Response
    @Serializable
    public data class Response(
        public var isExist: Boolean
    ) : NetworkObject() {

    }

}
