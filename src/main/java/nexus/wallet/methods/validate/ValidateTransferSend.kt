/*
 * Describes the wallet endpoint request that asks for a transfer send to be validated. The caller
 * fills Params with the account, amount, currency and selected source, and the optional
 * transferID. The Response carries a Transfer holding the send Validation, a Failed holding a
 * ValidationFailedReasons value, or both as null.
 */
package nexus.wallet.methods.validate

import java.util.Locale
import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency
import nexus.wallet.common.SelectedSource
import nexus.wallet.common.Validation
import nexus.wallet.common.ValidationFailedReasons

@Suppress("PROPERTY_NAME")
@Serializable
data class ValidateTransferSend(override var params: Params): EndpointRequestType<ValidateTransferSend.Params, ValidateTransferSend.Response> {

	override var method = "wallet.validate.transfer.send"
	/**
	 * A new random UUID for each request, uppercased with Locale.ROOT so the text does not depend
	 * on the device locale.
	 */
	override var id = UUID.randomUUID().toString().uppercase(Locale.ROOT)
	override var version = 1.0

	/**
	 * Both are lateinit, so reading either one before it has been set throws.
	 */
	override lateinit var result: Response
	override lateinit var error: EndpointError

	object Error
	class Failed(var reason: ValidationFailedReasons): NetworkObject()

	@Serializable
	class Params(var transferID: String? = null, var accountID: String, var amount: Int, var currency: Currency, var selected: SelectedSource): NetworkObject()

	@Serializable
	class Response(var transfer: Transfer? = null, var failed: Failed? = null): NetworkObject()

	class Transfer(var send: Validation): NetworkObject()

}
