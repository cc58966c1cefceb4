package nexus.call.methods.requests

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

/**
 * Create a call on server
 * @param params method struct
 */
@Serializable
data class CreateCall(
    override var params: Params
) : EndpointRequestType<CreateCall.Params, PublicCall> {
    override var method = "call.create"
    /**
     * A body property is excluded from equals, hashCode and copy, so a copied request carries a
     * new id.
     */
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 2.0
    override lateinit var error: EndpointError
    /**
     * Read result only after it is set, because accessing a lateinit property before assignment
     * throws.
     */
    override lateinit var result: PublicCall

    /**
     * Create call
     * @param endpointID from server when register client is required
     * @param toAccount accountId of caller or callee
     * @param toPhone phone of caller or callee
     * @param locale language code of SDK
     * @param video whether the call is a video call
     * @param profilePlanID profile plan of caller
     */
    @Serializable
    data class Params(
        var endpointID: String,
        var toAccount: String? = null,
        var toPhone: String? = null,
        var locale: String? = null,
        var video: Boolean? = null,
        var profilePlanID: String? = null
    ) : NetworkObject()

    /**
     * Codes overlap across requests (201 also appears in CandidateUpdateRequest), so read a code
     * only together with the method that returned it.
     */
    object Error {
        const val serverInternalError = 201
        const val incorrectUseOfMethod = 203
        const val callIDAlreadyInUse = 208
        const val documentsNotProvided = 100
        const val documentsNotYetApproved = 101
        const val documentsRejected = 102
        const val insufficientFunds = 103
        const val noDIDNumberRegistered = 104
        const val notRoute = 105
        const val routeServerInternalError = 106
        const val routeServiceUnavailable = 107
        const val channelReqError = 210
        const val haveNotPermissionToCall = 211
        const val noActivePlanForDestination = 220
        const val noRouteForThisPlan = 221
    }
}
