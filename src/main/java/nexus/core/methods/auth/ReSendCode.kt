/*
 * Models one call to the endpoint.resend.code method: the caller supplies Params, while id, method
 * and version start with defaults. Moshi reads and writes the request through
 * ReSendCodeJsonAdapter.
 */
package nexus.core.methods.auth

import com.squareup.moshi.JsonClass
import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject

@JsonClass(generateAdapter = true)
data class ReSendCode(override var params: Params) : EndpointRequestType<ReSendCode.Params, ReSendCode.Response> {
	object Error {
		const val apiKeyNotFound = 300041
		const val invalidNumOrCode = 300039
		const val phoneNumberError = 300042
		const val sendingCode = 300040
	}

	@JsonClass(generateAdapter = true)
	data class Params(
		val phoneNumber: String,
		val codeId: String,
		val sms: Boolean
	) : NetworkObject()

	@JsonClass(generateAdapter = true)
	data class Response(
		val codeId: String,
		val waitTime: Double? = null,
		val deviceName: String? = null,
		val platform: String? = null
	) : NetworkObject()

	override lateinit var error: EndpointError
	/**
	 * Both stay unset until a reply supplies them, and reading either before then throws
	 * UninitializedPropertyAccessException.
	 */
	override lateinit var result: Response

	/**
	 * Each instance gets a fresh upper-case random UUID, and the adapter keeps it when the JSON
	 * has no id.
	 */
	override var id: String = UUID.randomUUID().toString().uppercase()
	override var method: String = "endpoint.resend.code"
	override var version: Double = 1.0
}
