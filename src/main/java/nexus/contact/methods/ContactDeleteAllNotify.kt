/*
 * The contact.delete.all.notification message uses a Params class with no fields. It carries only
 * its method, version and optional id.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ContactDeleteAllNotify: EndpointNotificationType<ContactDeleteAllNotify.Params> {
    /**
     * id is nullable and starts as null.
     */
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.delete.all.notification"

    @Serializable
    class Params: NetworkObject()
}
