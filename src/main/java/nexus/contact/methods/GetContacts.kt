package nexus.contact.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.PageMetadata
import nexus.core.methods.PageRequest
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicContact

/**
 * This endpoint allows to get the contacts.
 *
 * @param params A [Params] containing all the method call's parameters.
 *
 */
public class GetContacts(
    public override var params: Params,
) : EndpointRequestType<GetContacts.Params, GetContacts.Response> {
    public override var method: String = "contact.get"

    /**
     * A new uppercase random UUID per instance, so two requests never share an id by default.
     */
    public override var id: String = UUID.randomUUID().toString().uppercase()

    public override var version: Double = 2.0

    /**
     * The endpoint error will be stored therein.
     */
    public override lateinit var error: EndpointError

    /**
     * The response will be stored therein.
     */
    public override lateinit var result: Response

    /**
     * These are compile-time constants, so callers inline the numbers; changing a value needs
     * every caller rebuilt.
     */
    public object Error {
        public const val wrongParams: Int = 1
        public const val failedToGenerateResult: Int = 2
        public const val noSessionFound: Int = 3
        public const val failedToSendResult: Int = 4
        public const val failedToSaveContact: Int = 5

        /**
         * Stands apart from the sequential codes 1 to 5.
         */
        public const val internalServerError: Int = 512
    }

    /**
     * This object describes the required params.
     *
     * @param page This attribute represents the results pagination configuration.
     */
    @Serializable
    public class Params(
        public var page: PageRequest,
    ) : NetworkObject()

    /**
     * As a data class holding an Array, equals and hashCode compare contacts by array reference,
     * not by element.
     */
    @Serializable
    public data class Response(
        /**
         * The pagination metadata of the results.
         */
        public var metadata: PageMetadata,
        /**
         * The contacts that have been returned.
         */
        public var contacts: Array<PublicContact>,
    ) : NetworkObject()
}
