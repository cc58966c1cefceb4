/*
 * Serializable record of a conversion from an origin amount and currency to a converted amount,
 * with its rate and date.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
class Conversion(

        var originAmount: Int,
        var originCurrency: Currency,
        var amount: Int,
        var currency: Currency,
        var rate: Float,
        var date: Double)

    : NetworkObject()
