/*
 * Models a call to the "wallet.profile" method: it sends an empty Params object, and the answer is
 * typed as a Profile subclass.
 */
package nexus.wallet.methods.profile

import java.util.UUID
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.wallet.common.Profile

@Serializable
data class ProfileGet(
    override var params: Params
) : EndpointRequestType<ProfileGet.Params, ProfileGet.Response> {
    /**
     * Both error and result are lateinit, so reading either one before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method = "wallet.profile"
    override var id = UUID.randomUUID().toString().uppercase()
    override var version = 1.0

    object Error

    @Serializable
    class Params : NetworkObject()

    @Serializable
    class Response : Profile()
}
