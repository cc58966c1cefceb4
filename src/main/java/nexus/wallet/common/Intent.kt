/*
 * Serializable base model of a wallet intent, tracked by an id, a state string and a Types holder
 * that names its kind. State and the Transfer, Source and Payment objects hold the string
 * constants for those fields. Amount, timestamps, currency, description, profile source,
 * transaction and transfer are nullable and stay null until set.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
open class Intent: NetworkObject()
{
    object State
    {
        const val action = "action"
        const val cancelled = "cancelled"
        const val completed = "completed"
        const val confirmation = "confirmation"
        const val created = "created"
        const val failed = "failed"
        const val initiated = "initiated"
        const val paymentSource = "paymentSource"
        const val pending = "pending"
        const val processing = "processing"
        const val rejected = "rejected"

    }

    var amount: Int? = null
    var completedAt: Double? = null
    var createdAt: Double? = null
    var currency: String? = null
    var description: String? = null
    var profileSource: Profile.ProfileSource? = null
    var transaction: Transaction? = null
    var transfer: Transfer? = null

    /**
     * Non-null defaults are an empty id, a Types with all three kinds null, and the created state,
     * so a new Intent starts as created.
     */
    var id: String = ""
    var type: Types = Types()
    var state: String = State.created

    /**
     * Each slot wraps a type string, and the nested object of the same name lists the constants
     * for that slot.
     */
    class Types(

            var transfer: Type? = null,
            var source: Type? = null,
            var payment: Type? = null

    ) : NetworkObject()

    {

        object Transfer
        {
            const val accept = "accept"
            const val cancel = "cancel"
            const val reject = "reject"
            const val request = "request"
            const val send = "send"

        }

        object Source
        {
            const val register = "register"
            const val remove = "remove"
        }

        object Payment
        {
            const val refund = "refund"
            const val sale = "sale"
            const val service = "service"
            const val topup = "topup"
        }

        class Type(

                var type: String

        ) : NetworkObject()
    }
}
