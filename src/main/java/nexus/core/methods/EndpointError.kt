package nexus.core.methods

/**
 * endpoint error
 * @property id unique identifier associated with endpoint error
 * @property reason reason for failure
 * @property identifier endpoint error identifier
 * @property possibleCauses possible reason's
 * @property suggestedFixes possible solutions
 * @property documentationLinks possible documentation links
 */
class EndpointError(
    var id: Int,
    var reason: String,
    var identifier: String? = null,
    var possibleCauses: Array<String> = arrayOf(),
    var suggestedFixes: Array<String> = arrayOf(),
    var documentationLinks: Array<String> = emptyArray()
) : Exception(reason) {
    /**
     * These are shared single instances. Each stack trace is captured when the companion is first
     * initialized, not where it is thrown, and changing a var field affects every caller using it.
     */
    companion object {
        /**
         * request auth error
         */
        val requestAuthError = EndpointError(
            id = -1111,
            reason = "auth params not found error"
        )

        /**
         * request timeout error
         */
        val requestTimeOutError = EndpointError(
            id = -1112,
            reason = "timeout error"
        )

        /**
         * request network error
         */
        val requestNetworkError = EndpointError(
            id = -1113,
            reason = "network error"
        )

        /**
         * request encode error
         */
        val requestEncodeError = EndpointError(
            id = -1114,
            reason = "encode error"
        )

        /**
         * request decode error
         */
        val requestDecodeError = EndpointError(
            id = -1115,
            reason = "decode error"
        )

        /**
         * request empty response error
         */
        val requestEmptyResponseError = EndpointError(
            id = -1116,
            reason = "empty response body error"
        )

        // The names other callers use for the same errors.
        val unknownError get() = requestNetworkError
        val connectionError get() = requestNetworkError
        val serverError get() = requestNetworkError
        val requestError get() = requestNetworkError
        @get:JvmName("getRequestNetworkErrorAlias") val RequestNetworkError get() = requestNetworkError
        val requestTimeOut get() = requestTimeOutError
        val requestTimeoutError get() = requestTimeOutError
        val connectionTimeOutError get() = requestTimeOutError
        @get:JvmName("getRequestTimeOutErrorAlias") val RequestTimeOutError get() = requestTimeOutError
        val decodeResponseError get() = requestDecodeError
        @get:JvmName("getRequestDecodeErrorAlias") val RequestDecodeError get() = requestDecodeError
        @JvmName("requestEncodeErrorOf") fun getRequestEncodeError() = requestEncodeError
        @JvmName("requestTimeOutErrorOf") fun getRequestTimeOutError() = requestTimeOutError
    }

    /**
     * to Throwable
     */
    fun getThrowable() = Exception(reason)

    val throwable: Throwable @JvmName("throwable") get() = getThrowable()
}
