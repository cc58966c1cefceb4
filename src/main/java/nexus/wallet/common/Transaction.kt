/*
 * Models a wallet transaction as a serializable network object with a state, a category, an amount
 * and currency, and optional timestamps and related records. String constants in State and
 * Category list the values state and category take. The nested classes describe the transaction
 * per category: TransactionDescription has one optional slot for each category, and most slots
 * point to SourceSelection objects that name the source ids and amounts involved.
 */
package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

/**
 * The no-argument constructor lets every field start at a default, so a fresh instance is a
 * created USD topup of amount 0.
 */
@Serializable
open class Transaction() : NetworkObject() {
    //Transaction States
    object State {
        const val completed = "completed"
        const val cancelled = "cancelled"
        const val failed = "failed"
        const val created = "created"
        const val pending = "pending"
        const val processing = "processing"
        const val reversed = "reversed"
        const val refunded = "refunded"
        const val disputed = "disputed"
        const val rejected = "rejected"

    }

    object Category {
        const val topup = "topup"
        const val transfer = "transfer"
        const val sale = "sale"
        const val payment = "payment"
        const val invoice = "invoice"
    }

    var id: String = ""
    var state: String = State.created
    var category: String = Category.topup
    var amount: Int = 0
    var currency: Currency = Currency.USD
    /**
     * Each timestamp is a Double and stays null until set.
     */
    var createdAt: Double? = null
    var completedAt: Double? = null
    var revertedAt: Double? = null
    var refundedAt: Double? = null
    var disputedAt: Double? = null
    /**
     * These lists are null, not empty, when absent, so readers must check for null before
     * iterating.
     */
    var conversions: Array<Conversion>? = null
    var refunds: Array<Refund>? = null
    var disputes: Array<Dispute>? = null
    var fees: Array<Fee>? = null
    /**
     * The description is never null by default, but all of its category slots start null.
     */
    var description: TransactionDescription = TransactionDescription()
    var note: String? = null

    class Amount(
        var amount: Int,
        var currency: Currency
    ) : NetworkObject()

    /**
     * Both selections are optional, so a selection can name a plain source, a profile source, both
     * or neither.
     */
    class SourceSelection(
        var source: Source? = null,
        var profileSource: ProfileSource? = null
    ): NetworkObject() {

        class Source(var ID: String, var amount: Amount? = null): NetworkObject()

        class ProfileSource(
            var ID: String,
            var amount: Amount? = null
        ): NetworkObject()
    }

    /**
     * Each slot matches one Category value; which slot a transaction fills is not tied to its
     * category field here.
     */
    class TransactionDescription(
        var topup: TopupDescription? = null,
        var transfer: TransferDescription? = null,
        var sale: SaleDescription? = null,
        var payment: PaymentDescription? = null,
        var invoice: Invoice? = null
    ) : NetworkObject() {

        class TopupDescription(var description: Description): NetworkObject(){
            class Description(
                var debit: SourceSelection,
                var credit: SourceSelection,
                var serviceName: String
            ): NetworkObject()
        }

        class TransferDescription(var description: Description): NetworkObject(){
            class Description(
                var from: String,
                var to: String,
                var source: SourceSelection
            ): NetworkObject()
        }

        class SaleDescription(var description: Description): NetworkObject(){
            /**
             * Sale and payment descriptions share the same shape: a required origin and service
             * name with optional product and text.
             */
            class Description(var origin: SourceSelection, var serviceName: String, var product: String? = null, var description: String? = null): NetworkObject()
        }

        class PaymentDescription(var description: Description): NetworkObject(){
            class Description(var origin: SourceSelection, var serviceName: String, var product: String? = null, var description: String? = null): NetworkObject()
        }

        /**
         * The invoice id is an Int, unlike the String ids used elsewhere.
         */
        class Invoice(var id: Int): NetworkObject()
    }
}
