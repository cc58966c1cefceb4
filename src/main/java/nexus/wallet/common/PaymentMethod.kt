/*
 * Serializable network model bundling an ApplePay token, card number, expiry and CVC, and a
 * GooglePay token. Only the outer class extends NetworkObject.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class PaymentMethod(

        var applePay: ApplePay,
        var card: Card,
        var googlePay: GooglePay
)

    : NetworkObject() {

    class ApplePay(

            var token: String)

    class Card(

            var number: Long,
            var expMonth: Int,
            var expYear: Int,
            var cvc: Int
    )

    class GooglePay(

            var token: String
    )

}
