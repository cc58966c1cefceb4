/*
 * Describes the contact.add request, which sends a ContactParams payload and expects a Response
 * holding the resulting PublicContact. The error and result fields are filled in only once a reply
 * is handled.
 */
package nexus.contact.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicContact

@Serializable
data class AddContact (
    override var params: AddContact.Params
): EndpointRequestType<AddContact.Params, AddContact.Response> {

    /**
     * Both error and result are lateinit, so reading either one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: AddContact.Response
    override var method: String = "contact.add"
    /**
     * Each instance gets a fresh random UUID in uppercase as its request id.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    object Error {
        const val unauthorized = -1
    }

    @Serializable
    data class Params (
        var contact : ContactSynchronization.ContactParams
    ): NetworkObject()

    @Serializable
    data class Response (
        var contact : PublicContact
    ): NetworkObject()
}
