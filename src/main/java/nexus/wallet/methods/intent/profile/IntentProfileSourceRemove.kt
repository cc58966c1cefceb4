/*
 * Request that removes a profile source, named by a string, and answers with an Intent. Each
 * instance gets its own uppercase UUID as id.
 */
package nexus.wallet.methods.intent.profile

import java.util.UUID
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.Serializable

@Serializable
data class IntentProfileSourceRemove(
    override var params: IntentProfileSourceRemove.Params,
) : EndpointRequestType<IntentProfileSourceRemove.Params, IntentProfileSourceRemove.Response>{
    override var method: String = "wallet.intent.profile.source.remove"
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0
    object Error
    /**
     * This is a plain class, not a data class. Two requests with equal profileSource strings are
     * unequal unless they share one Params object.
     */
    @Serializable class Params(
        var profileSource: String,
    ) : nexus.core.methods.NetworkObject()
    @Serializable class Response : nexus.wallet.common.Intent()
    override lateinit var error: nexus.core.methods.EndpointError
    override lateinit var result: Response
}
