/*
 * Reports a breached spending limit with a ProfileLimitType period string, an Int amount and its
 * currency.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

class ProfileLimitExceeded(
	var type: String,
	var amount: Int,
	var currency: Currency
): NetworkObject() {
	object ProfileLimitType {
		const val daily = "daily"
		const val monthly = "monthly"
		const val weekly = "weekly"
		const val yearly = "yearly"
	}
}
