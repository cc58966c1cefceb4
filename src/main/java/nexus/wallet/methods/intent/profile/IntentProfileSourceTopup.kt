/*
 * Request that tops up between two selected sources by an amount, answered with an Intent. Params
 * are sent as a NetworkObject, and result or error is set afterwards.
 */
package nexus.wallet.methods.intent.profile

import java.util.UUID
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class IntentProfileSourceTopup(
    override var params: IntentProfileSourceTopup.Params,
) : EndpointRequestType<IntentProfileSourceTopup.Params, IntentProfileSourceTopup.Response> {
    override var method: String = "wallet.intent.profile.source.topup"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    object Error
    /**
     * This is a plain class, so equals on the enclosing data class compares this object by
     * reference, not by debit, credit or amount.
     */
    @Serializable class Params(
        var debit: nexus.wallet.common.SelectedSource,
        var credit: nexus.wallet.common.SelectedSource,
        var amount: nexus.wallet.common.Amount,
    ) : NetworkObject()
    @Serializable class Response : nexus.wallet.common.Intent()
    override lateinit var error: nexus.core.methods.EndpointError
    /**
     * Check ::result.isInitialized before reading it, because reading it while unassigned throws.
     */
    override lateinit var result: Response
}
