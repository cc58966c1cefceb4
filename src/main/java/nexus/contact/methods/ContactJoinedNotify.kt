/*
 * Represents the contact.joined.notification message, which reports an account, its status, an
 * optional phone or email, and the local contact IDs it matches.
 */
package nexus.contact.methods

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class ContactJoinedNotify : EndpointNotificationType<ContactJoinedNotify.Params> {

    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "contact.joined.notification"

    /**
     * phone and email default to null. accountID, status and localIDs have no defaults and must
     * always be supplied.
     */
    @Serializable
    class Params (
        var accountID : String,
        var status : String,
        var phone : String? = null,
        var email : String? = null,
        var localIDs : Array<String>
    ) : NetworkObject()
}
