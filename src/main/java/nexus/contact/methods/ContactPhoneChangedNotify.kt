/*
 * Represents the contact.phone.changed.notification message, which carries an account together
 * with its new and old phone numbers.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ContactPhoneChangedNotify : EndpointNotificationType<ContactPhoneChangedNotify.Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.phone.changed.notification"

    /**
     * None of these three strings is nullable, so a Params cannot be built without all of them.
     */
    @Serializable
    class Params (
        var accountID : String,
        var newNumber : String,
        var oldNumber : String
    ) : NetworkObject()
}
