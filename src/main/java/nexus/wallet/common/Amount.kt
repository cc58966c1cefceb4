/*
 * Network model of an amount with an optional debit side and an optional credit side, each an
 * integer amount with its currency.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

class Amount(

        var debit: Debit? = null,
        var credit: Credit? = null)
: NetworkObject()
{

    class Debit(

            var amount: Int,
            var currency: Currency)
    : NetworkObject()

    class Credit(

            var amount: Int,
            var currency: Currency
    )
    : NetworkObject()
}
