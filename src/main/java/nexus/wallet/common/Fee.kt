/*
 * Serializable fee record holding an amount, a currency, a label and a date. The nested Label
 * object holds the string constants used for the label field.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
class Fee(

        var amount: Int,
        var currency: Currency,
        var label: String,
        var date: Double

) : NetworkObject()
{

    object Label
    {
        const val charge = "charge"
        const val convenience = "convenience"
        const val credit = "credit"
        const val crossBorder = "crossBorder"
        const val debit = "debit"
        const val service = "service"
    }
}
