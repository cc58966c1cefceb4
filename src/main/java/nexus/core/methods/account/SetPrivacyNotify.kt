/*
 * Describes the incoming account.privacy.set.notification message, whose Params pairs a
 * GetPrivacy.Privacy value with an array of blocked strings.
 */
package nexus.core.methods.account

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class SetPrivacyNotify : EndpointNotificationType<SetPrivacyNotify.Params> {
    override var id: String? = null
    override var version: Double = 1.0
    override var method: String = "account.privacy.set.notification"
    /**
     * This is lateinit, so reading it before it is assigned throws.
     */
    override lateinit var params: Params

    @Serializable
    class Params(
        var privacy: GetPrivacy.Privacy,
        var blocked: Array<String>
    ) : NetworkObject()
}
