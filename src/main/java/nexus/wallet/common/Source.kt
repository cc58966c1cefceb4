/*
 * Models a payment source as a serializable network object with its id, action type, type,
 * currencies, limits and capabilities. Its three nested objects hold string constants for the
 * values that type, capabilities and actionType take, but the fields are plain strings, so any
 * other string is also accepted.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

/**
 * With no arguments, this builds a native card source with an empty id and empty currency, limit
 * and capability arrays.
 */
@Serializable
open class Source(
    var id: String = "",
    var actionType: String = "native",
    var type: String = "card",
    var currencies: Array<Currency> = arrayOf(),
    var limits: Array<SourceLimitations> = arrayOf(),
    var capabilities: Array<String> = arrayOf()
) : NetworkObject() {
    //Source Types
    object Types {
        const val bank = "bank"
        const val wallet = "wallet"
        const val card = "card"
        const val applePay = "applePay"
        const val samsungPay = "samsungPay"
        const val googlePay = "googlePay"
        const val paypal = "paypal"
    }

    //Source Capabilities
    object Capabilities {
        const val credit = "credit"
        const val debit = "debit"
        const val conversion = "conversion"
        const val charge = "charge"
        const val balance = "balance"
        const val withdrawal = "withdrawal"
        const val register = "register"
    }

    //Source Action Types
    object ActionType {
        /**
         * Same value as the default actionType of Source.
         */
        const val native_ = "native"
        const val web = "web"
    }

    /**
     * Holds one pair of amount bounds with its currency.
     */
    class SourceLimitations(
        var maxAmount: Int,
        var minAmount: Int,
        var currency: Currency
    ) : NetworkObject() {

        companion object {
            /**
             * Two limits match when their max and min amounts are equal; currency is not compared,
             * so equal bounds in different currencies count as a match.
             */
            fun check(lhs: SourceLimitations, rhs: SourceLimitations): Boolean {
                return lhs.maxAmount == rhs.maxAmount && lhs.minAmount == rhs.minAmount
            }
        }
    }
}
