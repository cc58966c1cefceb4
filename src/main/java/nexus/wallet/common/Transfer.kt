package nexus.wallet.common

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

/**
 * Every property has a default, so the empty constructor gives a usable object that can be filled
 * in field by field.
 */
@Serializable
open class Transfer(): NetworkObject() {

    /**
     * Available transfer types.
     */
    object Types {
        /**
         * Type and state are plain Strings, not enums, so any value can be assigned; use only
         * these constants.
         */
        const val request = "request"
        const val send = "send"
    }
    /**
     * Identifier of this transfer
     */
    var id = ""

    /**
     * The type of this transfer
     */
    var type = Types.request

    /**
     * The state of transfer operation
     */
    var state: String = State.created

    /**
     * Payer payment address
     */
    var payer = ""

    /**
     * Payee payment address
     */
    var payee = ""

    /**
     * The currency in which the transfer was requested for
     */
    var currency: Currency = Currency.USD

    /**
     * Defaults to 0 until set. Being an Int, it holds only whole numbers and is read together with
     * currency.
     */
    var amount: Int = 0

    /**
     * Stays null unless set, unlike the other text fields, which default to empty strings.
     */
    var description: String? = null

    /**
     * Available transfer states.
     */
    object State {
        /**
         * The initial state for a transfer (both incoming and outgoing).
         */
        const val created = "created"

        /**
         * Request being sent to a remote channel.
         */
        const val requesting = "requesting"

        /**
         * Remote channel has acknowledged the request.
         */
        const val requested = "requested"

        /**
         * Remote channel has failed to acknowledge the request.
         */
        const val requesting_failed = "requesting_failed"

        /**
         * A result of some user action.
         */
        const val cancelling = "cancelling"

        /**
         * The request was cancelled.
         */
        const val cancelled = "cancelled"

        /**
         * Cancelling the request failed.
         */
        const val cancelling_failed = "cancelling_failed"

        /**
         * A result of some user action.
         */
        const val rejecting = "rejecting"

        /**
         * The request was rejected.
         */
        const val rejected = "rejected"

        /**
         * Rejecting the request failed.
         */
        const val rejecting_failed = "rejecting_failed"

        /**
         * A result of some user action.
         */
        const val accepting = "accepting"

        /**
         * The request is resolving to a transaction.
         */
        const val accepted = "accepted"

        /**
         * The request failed to resolve to a transaction.
         */
        const val accepting_failed = "accepting_failed"

        /**
         * An intermediate state while the transaction is processing.
         */
        const val sending = "sending"

        /**
         * Sending the transaction failed.
         */
        const val sending_failed = "sending_failed"

        /**
         * Transaction has been sent.
         */
        const val sent = "sent"
    }

    /**
     * The channel or network id for this transfer
     */
    var channelID: String? = null

    /**
     * Null until set, which is distinct from an empty array; callers must handle both cases.
     */
    var transaction: Array<Transaction>? = null

    /**
     * An identifier for the incoming payment request message
     */
    var messageID: String? = null

    /**
     * Unix timestamp for transfer creation, supports decimal for msecs+
     */
    var createdAt: Double? = null

    /**
     * Unix timestamp for last transfer update, supports decimal for msecs+
     */
    var updatedAt: Double? = null

    /**
     * Unix timestamp for completion, supports decimal for msecs+
     */
    var completedAt: Double? = null
}
