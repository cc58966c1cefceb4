/*
 * Describes the request that amends an existing application by ID and expects that ID back with a
 * PassportManager.ApplicationStatus. Being a data class, it uses only params in equals, hashCode
 * and copy, because method, id and version are declared in the body.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class AmendApplication(override var params: Params) : EndpointRequestType<AmendApplication.Params, AmendApplication.Response> {
    override var method: String = "document.application.amend"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    
    /**
     * Reading error or result before either is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    
    @Serializable
    class Params(var applicationID: String): NetworkObject()
    
    @Serializable
    data class Response(var applicationID: String, var status: PassportManager.ApplicationStatus) : NetworkObject()
}
