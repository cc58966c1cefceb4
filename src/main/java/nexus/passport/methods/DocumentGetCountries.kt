/*
 * Declares the request that lists countries; its Params has no fields, and each Country in the
 * response carries its own array of DocumentGetSets.DocumentSet entries.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class DocumentGetCountries(override var params: Params) : EndpointRequestType<DocumentGetCountries.Params, DocumentGetCountries.Response> {
    override var method: String = "document.get.countries"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    
    override lateinit var error: EndpointError
    override lateinit var result: Response
    
    @Serializable
    class Params(): NetworkObject()
    
    /**
     * Because this is a data class with an Array property, equals and hashCode compare countries
     * by array reference, not by contents.
     */
    @Serializable
    data class Response(var countries: Array<Country>) : NetworkObject()
    
    object Error {
        const val docSetNotFound = 300013
        
        const val unAuth = 300014
    }

    /**
     * ID may be null, while every other field is required.
     */
    @Serializable
    class Country(
        var ID: String?,
        var ts: Double,
        var name: String,
        var ISOCode: String,
        var documentSet: Array<DocumentGetSets.DocumentSet>
    ): NetworkObject()
}
