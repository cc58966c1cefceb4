/*
 * Holds an amount together with its lower and upper bounds in one currency.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

class SourceLimits(
    var id: String,
    var amount: Int,
    var min: Int,
    var max: Int,
    var currency: Currency
) : NetworkObject()
