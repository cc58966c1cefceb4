/*
 * Models the "contact.delete.all" request, whose params carry no fields and whose response holds
 * an optional message; each instance gets a fresh uppercase random UUID as its id.
 */
package nexus.contact.methods

import com.squareup.moshi.JsonClass

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject

@JsonClass(generateAdapter = true)
class DeleteAllContacts(override var params: Params) : EndpointRequestType<DeleteAllContacts.Params, DeleteAllContacts.Response> {
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "contact.delete.all"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * Params has no fields, so the request needs no input beyond its method name.
     */
    class Params : NetworkObject()

    data class Response(var message: String? = null) : NetworkObject()
}
