package nexus.contact.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
public data class DeleteContact(
    public override var params: Params,
) : EndpointRequestType<DeleteContact.Params, DeleteContact.Response> {
    /**
     * Endpoint name sent with every request of this type.
     */
    public override var method: String = "contact.delete"

    /**
     * Each instance gets a new random UUID, upper-cased, as its request id.
     */
    public override var id: String = UUID.randomUUID().toString().uppercase()

    public override var version: Double = 1.0

    /**
     * The endpoint error will be stored therein.
     */
    public override lateinit var error: EndpointError

    /**
     * The response will be stored therein.
     */
    public override lateinit var result: Response

    /**
     * The only error code this endpoint defines; it is negative.
     */
    public object Error {
        public const val unauthorized: Int = -1
    }

    /**
     * This object describes the required params.
     */
    @Serializable
    public class Params(
        /**
         * The locally-set identifier.
         */
        public var localID: String,
    ) : NetworkObject()

    @Serializable
    public data class Response(
        /**
         * A message about the response. (optional)
         */
        public var message: String? = null,
    ) : NetworkObject()
}
