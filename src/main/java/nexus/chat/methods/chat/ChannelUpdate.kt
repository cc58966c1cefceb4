/*
 * Models a request to the "channel.update" endpoint: Params names one channel by id and carries
 * optional changes to its settings, pins, roles and recipients. The request also holds slots for
 * an error or a Response, which may carry a URL and a recipient list.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
data class ChannelUpdate(override var params: Params) :
    EndpointRequestType<ChannelUpdate.Params, ChannelUpdate.Response> {

    /**
     * Both error and result are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var error: EndpointError

    override lateinit var result: Response

    override var method: String = "channel.update"

    /**
     * This sits in the class body, so equals and hashCode ignore it, and copy() reruns it, giving
     * each copy a fresh uppercase UUID.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    /**
     * Only id is required; every other field defaults to null, so callers fill in just the changes
     * they need.
     */
    @Serializable
    data class Params(
        var id: String,
        var visibility: String? = null,
        var isActive: Boolean? = null,
        var deliveryOption: Int? = null,
        var snoozeTtl: Double? = null,
        var lastDelivered: String? = null,
        var lastSeen: String? = null,
        var pinnedId: String? = null,
        var unPinnedId: String? = null,
        var title: String? = null,
        var icon: String? = null,
        var description: String? = null,
        var rolesAdd: Array<PublicChannel.Role>? = null,
        var rolesRemove: Array<String>? = null,
        var rolesUpdate: Array<PublicChannel.Role>? = null,
        var recipientsAdd: Array<PublicChannel.Recipients>? = null,
        var recipientsRemove: Array<String>? = null,
        var addToBlacklist: Boolean? = null,
        var recipientsChangeRole: Array<PublicChannel.Recipients>? = null,
        var recipientsBlacklisted: Array<String>? = null,
        var recipientsWhitelisted: Array<String>? = null,
        var url: String? = null
    ) : NetworkObject()

    @Serializable
    data class Response(var url: String? = null, var recipients: Array<PublicChannel.Recipients>? = null) : NetworkObject()
}
