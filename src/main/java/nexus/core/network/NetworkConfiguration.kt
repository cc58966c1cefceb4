/*
 * Holds the server endpoints, client identity, session tokens and reconnect bounds for the network
 * layer, and builds OkHttp request headers from them. Moshi generates its JSON adapter, so the
 * configuration can be parsed from or written to JSON.
 */
package nexus.core.network

import com.squareup.moshi.JsonClass

import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders

@JsonClass(generateAdapter = true)
data class NetworkConfiguration(
        var baseUrl: String,
        var socketUrl: String,
        var httpUrl: String,
        var uploadUrl: String,
        var httpRequestUrl: String? = null,
        var loggingUrl: String? = null,
        var appWebsiteUrl: String? = null,
        var privacyPolicyUrl: String?,
        var bugReportEmail: String? = null,
        var language: String,
        var apiKey: String,
        var appVersion: String,
        var platform: String,
        var deviceName: String,
        var deviceId: String,
        var authToken: String? = null,
        var sessionId: String? = null,
        var supportAccountId: String? = null,
        var generalReconnectMin: Int = 1,
        var generalReconnectMax: Int = 5,
        var inCallReconnectMin: Int = 1,
        var inCallReconnectMax: Int = 3
) {
    /**
     * Sets httpRequestUrl, loggingUrl, appWebsiteUrl and privacyPolicyUrl to empty strings and
     * bugReportEmail to null, and leaves sessionId, supportAccountId and the reconnect bounds at
     * their defaults.
     */
    constructor(baseUrl: String, socketUrl: String, httpUrl: String,
                uploadUrl: String, language: String, apiKey: String, appVersion: String,
                platform: String, deviceName: String, deviceId: String, authToken:String? = null) :
            this(baseUrl, socketUrl, httpUrl, uploadUrl, "", "",
                    "", "", null, language, apiKey,
                    appVersion, platform, deviceName, deviceId, authToken)

    fun getHeaders(auth: Boolean, jsonContent: Boolean, defaultApiKey: String? = null): Headers {
        val headers = hashMapOf<String, String>()
        // A non-null defaultApiKey replaces the stored key for this call only, and the identity
        // headers are always sent.
        headers["X-Api-Key"] = if (defaultApiKey == null) this.apiKey else defaultApiKey
        headers["X-App-Version"] = this.appVersion
        headers["X-Device-ID"] = this.deviceId
        headers["X-Device-Name"] = this.deviceName
        headers["X-Platform"] = this.platform
        headers["X-App-Language"] = this.language
        if (jsonContent) headers["Content-Type"] = "application/json"
        // Authorization is added only when auth is true and the token is non-null and non-empty;
        // for example, token abc gives Bearer abc, while an empty token sends no Authorization
        // header.
        if (auth && this.authToken != null && authToken!!.isNotEmpty()) headers["Authorization"] = "Bearer ${this.authToken}"

        // Header order follows the HashMap and is unspecified; toHeaders throws on control or
        // non-ASCII characters.
        return headers.toHeaders()
    }
}
