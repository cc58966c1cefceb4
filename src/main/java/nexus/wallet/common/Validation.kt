/*
 * Carries an amount and currency, with fees defaulting to empty and conversion to null.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

open class Validation(
        var amount: Int = 0,
        var currency: Currency = Currency.USD,
        var fees: Array<Fee> = emptyArray(),
        var conversion: Conversion? = null
): NetworkObject() {}
