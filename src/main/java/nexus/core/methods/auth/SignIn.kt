package nexus.core.methods.auth

import com.squareup.moshi.JsonClass
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.access.EndpointViewPermission

/**
 * Sign in using login and password.
 *
 * ## Method
 * `endpoint.signin`
 *
 * ## Description
 * Use the endpoint.signin method returns a token that can be used when calling
 * requests from a user with their privileges and rights.
 */
@JsonClass(generateAdapter = true)
public data class SignIn(
    /**
     * The signin method parameters.
     */
    public override var params: SignIn.Params
) : EndpointRequestType<SignIn.Params, SignIn.Response> {

    /**
     * `endpoint.signin`
     */
    public override var method: String = "endpoint.signin"

    /**
     * A random UUID.
     */
    public override var id: String = java.util.UUID.randomUUID().toString().uppercase()

    /**
     * Request version. Use 1.
     */
    public override var version: Double = 1.0

    /**
     * Success response.
     */
    public override lateinit var result: Response

    /**
     * Error response.
     */
    public override lateinit var error: EndpointError

    /**
     * Error codes for endpoint.signin. They are const, so callers inline the numbers at compile
     * time, and a changed value only reaches code rebuilt against it. Reading result or error
     * before it has been assigned throws UninitializedPropertyAccessException, because both are
     * lateinit. Each new SignIn gets its own upper-cased random UUID as id.
     */
    public object Error {

        /**
         * Incorrect activation code. The code is incorrect, outdated or does not exist.
         */
        public const val invalidNumOrCode: Int = 300039

        /**
         * Incorrect login or password.
         */
        public const val wrongLoginOrPassword: Int = 102027

        /**
         * Error receiving code, error sending request or authorisation failed.
         */
        public const val sendingCode: Int = 300040

        /**
         * The provided API key was not found in this endpoint.
         */
        public const val apiKeyNotFound: Int = 300041

        /**
         * Invalid phone number.
         */
        public const val phoneNumberError: Int = 300042
    }

    /**
     * The signin method parameters.
     */
    public data class Params internal constructor(
        /**
         * Authorisation method. login, email, phoneNumber.
         */
        public val usernameType: String,

        /**
         * Login, email or user mobile phone number authorisation.
         */
        public val username: String,

        /**
         * User password if authorisation by login or email or confirmation code
         * for authorisation by phone number.
         */
        public val password: String,
    ) : NetworkObject()

    /**
     * Success response.
     */
    public data class Response internal constructor(
        /**
         * User authorisation token.
         */
        public val token: String,

        /**
         * Authorised user ID.
         */
        public val accountID: String,

        /**
         * Refresh token for this token.
         */
        public val refreshToken: String? = null,

        /**
         * User's endpoint.views.[] access rights.
         */
        public val views: List<EndpointViewPermission>,
    ) : NetworkObject()
}
