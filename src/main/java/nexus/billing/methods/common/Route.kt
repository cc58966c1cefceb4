/*
 * Holds a named route whose prefix, amount and currency may each be null.
 */
package nexus.billing.methods.common

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

data class Route(
    var name: String,
    var prefix: Int?,
    var amount: Int?,
    var currency: Currency?
): NetworkObject()
