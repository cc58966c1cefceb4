/*
 * Serializable dispute record with an integer amount, its currency, an optional reason and a
 * numeric date.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
class Dispute(

        var amount: Int,
        var currency: Currency,
        var reason: String? = null,
        var date: Double

) : NetworkObject()
