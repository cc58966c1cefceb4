/*
 * Represents the contact.sync.notification message. Its params hold an array of PublicContact, the
 * same type that the publicContact extension builds from ContactParams.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicContact

@Serializable
class ContactSyncNotify : EndpointNotificationType<ContactSyncNotify.Params> {
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.sync.notification"

    @Serializable
    class Params(
        var contacts: Array<PublicContact>
    ) : NetworkObject()
}
