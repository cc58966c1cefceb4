/*
 * Models one request to the "account.phone.set" endpoint. The caller fills Params with a reference
 * ID, a phone and a type. A Response returns a number and a type. Error groups this endpoint's
 * numeric codes, 101500 to 101505.
 */
package nexus.core.methods.account

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetPhone(override var params: Params):
    EndpointRequestType<SetPhone.Params, SetPhone.Response> {
    override var method: String = "account.phone.set"
    /**
     * Each instance gets a fresh uppercase UUID, so two requests built from equal Params still
     * carry different ids.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    /**
     * Reading error or result before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    object Error {
        var notMySystem: Int = 101500
        var phoneExists: Int = 101501
        var multipleMainPhones: Int = 101502
        var wrongPhoneFormat: Int = 101503
        var accountNotFound: Int = 101504
        var invalidReferenceID: Int = 101505
    }
    @Serializable
    data class Params(
        var referenceID: String,
        var phone: String,
        var type: String
    ): NetworkObject()
    @Serializable
    data class Response(
        var number: String,
        var type: String
    ): NetworkObject()
}
