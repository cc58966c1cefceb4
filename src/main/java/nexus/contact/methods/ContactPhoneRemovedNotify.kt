/*
 * The contact.phone.removed.notification message names an account and the phone number removed
 * from it.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ContactPhoneRemovedNotify : EndpointNotificationType<ContactPhoneRemovedNotify.Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.phone.removed.notification"

    /**
     * Both fields are non-null Strings with no defaults, so each must be given when building
     * Params.
     */
    @Serializable
    class Params (
        var accountID : String,
        var number: String
    ) : NetworkObject()
}
