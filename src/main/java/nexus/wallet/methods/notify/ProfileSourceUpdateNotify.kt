/*
 * Models the wallet.profile.source.update notification, whose params are one Profile.ProfileSource
 * rather than a whole Profile.
 */
package nexus.wallet.methods.notify

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable
import nexus.wallet.common.Profile

@Serializable
class ProfileSourceUpdateNotify : EndpointNotificationType<ProfileSourceUpdateNotify.Params> {

    /**
     * Defaults to null, and nothing here generates an id, unlike the transfer send request.
     */
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "wallet.profile.source.update"

    // MARK: - Params
    @Serializable
    class Params : Profile.ProfileSource()

}
