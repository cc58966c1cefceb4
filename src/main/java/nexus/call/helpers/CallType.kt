/*
 * Models the four kinds of call as a sealed hierarchy and derives the server type, the video flag
 * and per-kind details from whichever subclass is held. isVideo and getServerType use when without
 * else, so adding a subclass fails to compile until both handle it. Accessors that apply to one
 * kind return null for every other kind.
 */
package nexus.call.helpers

import nexus.call.methods.PlanRoute
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject

sealed class CallType {
    /**
     * Every field is a var inside a data class, so changing one after storing the object in a set
     * or as a map key changes its equals and hashCode.
     */
    data class Conference(var channelId: String?, var displayName: String?) : CallType()

    data class Peer2Peer(var account: AccountObject, var video: Boolean, var displayName: String? = null) : CallType()

    data class Peer2PSDN(
        var number: String,
        var displayName: String?,
        var contactId: String?,
        var countryCode: String?,
        var profilePlanId: String?,
        var route: PlanRoute?,
    ) : CallType()

    data class PSDN2Peer(var call: PublicCall) : CallType()

    /**
     * Only Peer2Peer reads its own flag; a Conference counts as video and both phone-network
     * directions never do.
     */
    fun isVideo(): Boolean = when (this) {
        is Conference -> true
        is Peer2Peer -> this.video
        is PSDN2Peer -> false
        is Peer2PSDN -> false
    }

    val isPeer2Peer: Boolean
        get() = this is Peer2Peer

    val isConference: Boolean
        get() = this is Conference

    val isPeer2PSDN: Boolean
        get() = this is Peer2PSDN

    val isPSDN2Peer: Boolean
        get() = this is PSDN2Peer

    fun getServerType(): PublicCall.CallType = when (this) {
        is Conference -> PublicCall.CallType.conference
        is Peer2Peer -> PublicCall.CallType.peer2peer
        is PSDN2Peer -> PublicCall.CallType.PSDN2peer
        is Peer2PSDN -> PublicCall.CallType.peer2PSDN
    }

    fun getPlanId() = if (this is Peer2PSDN) this.profilePlanId else null

    val callRoute: PlanRoute?
        get() = if (this is Peer2PSDN) this.route else null

    val callChannelId: String?
        get() = if (this is Conference) this.channelId else null

    /**
     * PSDN2Peer carries only a PublicCall and reaches the else branch, giving null; a new subclass
     * would also land there without a compile error.
     */
    val name: String?
        get() = when (this) {
            is Conference -> displayName
            is Peer2Peer -> displayName
            is Peer2PSDN -> displayName
            else -> null
        }

    fun getCallAccount(): AccountObject? = if (this is Peer2Peer) this.account else null

    fun getPhone(): String? = if (this is Peer2PSDN) this.number else null

    fun getLocale(): String? = if (this is Peer2PSDN) this.countryCode else null
}
