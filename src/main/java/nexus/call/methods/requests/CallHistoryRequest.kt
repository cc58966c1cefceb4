package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

/**
 * Use this method to fetch a complete call history. This calls back record within the first ever recorded call
 * to the current response call record batch.
 */
@Serializable
data class CallHistoryRequest(override var params: Params): EndpointRequestType<CallHistoryRequest.Params, CallHistoryRequest.Response> {
    override var method: String = "call.history"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 2.0
    override lateinit var result: Response
    override lateinit var error: EndpointError

    object Error {

    }

    /**
     * id and order may be null, while limit is always sent; a zero or negative limit is passed on
     * unchecked.
     */
    @Serializable
    data class Params(
        /**
         * The identifier of the call record to start from
         */
        var id: String?,

        /**
         * Ask the server how you want the records to be returned
         */
        var order: QueryType?,

        /**
         * The number of records you wish the server to return in this response
         */
        var limit: Int
    ): NetworkObject()

    /**
     * Constant names are lowercase, so their name() strings are "after", "before" and "specific".
     */
    enum class QueryType {
        /**
         * Returns records after (more recent) than the call specified in `id`
         */
        after,

        /**
         * Returns records before (older) than the call specified in `id`
         */
        before,

        /**
         * Returns the call specified by the `id`
         */
        specific
    }

    /**
     * A plain class, not a data class, so two responses compare equal only when they are the same
     * object.
     */
    @Serializable
    class Response(var calls: Array<PublicCall>): NetworkObject()
}
