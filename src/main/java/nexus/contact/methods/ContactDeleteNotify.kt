/*
 * Represents the contact.delete.notification message, whose params carry the localID of a single
 * contact.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ContactDeleteNotify: EndpointNotificationType<ContactDeleteNotify.Params> {
    override var id: String? = null
    /**
     * params is lateinit, so reading it before it is assigned throws.
     */
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.delete.notification"

    @Serializable
    class Params(var localID: String): NetworkObject()
}
