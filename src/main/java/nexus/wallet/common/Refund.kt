/*
 * Records one refund with an Int amount, a currency, an optional reason and a Double date.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
class Refund(
	var amount: Int,
	var currency: Currency,
	var reason: String?,
	var date: Double
): NetworkObject()
