/*
 * Represents the contact.account.deleted.notification message, whose params name the deleted
 * account.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ContactAccountDeletedNotify : EndpointNotificationType<ContactAccountDeletedNotify.Params> {

    override var id: String? = null
    /**
     * Since params is lateinit, it must be assigned before it is read.
     */
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.account.deleted.notification"

    @Serializable
    class Params (
        var accountID : String,
        var deletedAt : Double? = null
    ) : NetworkObject()
}
