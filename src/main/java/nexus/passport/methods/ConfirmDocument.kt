/*
 * Declares the request that confirms a document within an application: its params name the
 * application and the document and carry a Fields wrapper whose passport entry holds the confirmed
 * passport data. The response carries only an optional message.
 */
package nexus.passport.methods

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ConfirmDocument(override var params: Params) : EndpointRequestType<ConfirmDocument.Params, ConfirmDocument.Response> {
    override var method: String = "document.confirm"
    override var id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    override var version: Double = 1.0
    
    override lateinit var error: EndpointError
    override lateinit var result: Response
    
    @Serializable
    class Params(var applicationID: String, var documentID: String, var document: Fields): NetworkObject()
    
    /**
     * passport defaults to null, so a Fields built with no arguments sends no passport data.
     */
    @Serializable
    class Fields(var passport: ConfirmPassport? = null)

    /**
     * Open so it can be subclassed; the three dates are plain Long values, and their unit is not
     * fixed here.
     */
    @Serializable
    open class ConfirmPassport(
        var type: String,
        var country: String,
        var number: String,
        var date_of_birth: Long,
        var expiration_date: Long,
        var issue_date: Long,
        var nationality: String,
        var sex: String,
        var last_name: String,
        var first_name: String,
        var middle_name: String,
        var personal_number: String
    ): NetworkObject()
    
    @Serializable
    data class Response(var message: String? = null) : NetworkObject()
    
    object Error {
        const val appOrDocNotFound = 300018
        
        const val unAuth = 300017
    }
}
