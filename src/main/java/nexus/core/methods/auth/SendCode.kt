package nexus.core.methods.auth

import com.squareup.moshi.JsonClass
import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject

/**
 * #Endpoint: endpoint.send.code
 *
 * Send verification codes to the user's email or phone number.
 *
 * @param phoneNumber : A phone number.
 * @param email : An email.
 *
 * Response :
 * @seealso [Response] - Response of code sending.
 *
 * Error :
 * @seealso [EndpointError]
 * @seealso [SendCode.Error] - Error codes.
 * */
@JsonClass(generateAdapter = true)
data class SendCode(override var params: Params) :
    EndpointRequestType<SendCode.Params, SendCode.Response> {

    /**
     * Both fields may be null together; nothing here requires one of them.
     */
    @JsonClass(generateAdapter = true)
    data class Params(
        val phoneNumber: String? = null,
        val email: String? = null
    ) : NetworkObject()

    /**
     * None of these is a constructor parameter, so the data-class equals, hashCode and copy see
     * params only. A copy also runs init and gets a new id.
     */
    override var method = "endpoint.send.code"
    override var version = 1.0
    override lateinit var id: String
    /**
     * This class never assigns result or error. Reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: Response
    override lateinit var error: @JvmSuppressWildcards EndpointError

    init {
        // Each instance gets a fresh upper-case random UUID.
        id = UUID.randomUUID().toString().uppercase()
    }

    /** In response */
    @JsonClass(generateAdapter = true)
    data class Response(
        val codeId: String,
        val waitTime: Double? = null,
        /** User's device name */
        val deviceName: String? = null,
        /** User's device platform */
        val platform: String? = null
    ) : NetworkObject()

    object UsernameType {
        const val PHONE: String = "PHONE"
        const val EMAIL: String = "EMAIL"
        const val USERNAME: String = "USERNAME"
    }

    object Error {
        const val operatorError: Int = 300020
        const val decodingError: Int = 300021
        const val ipNotFound: Int = 300022
        const val platformNotFound: Int = 300023
        const val appVersionNotFound: Int = 300024
        const val deviceNameNotFound: Int = 300025
        const val deviceIdNotFound: Int = 300026
        const val notSaveToDb: Int = 300027
        const val errorGenerateResult: Int = 300028
        const val phoneNumberError: Int = 300124
        const val sendingCode: Int = 300058
    }
}
