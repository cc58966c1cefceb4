/*
 * Models a "channel.create" request whose Response reuses PublicChannel, so the created channel
 * comes back in the same shape as any other channel. In Params, channelType, nsfw, recipients and
 * visibility have no defaults and must always be given. The six text fields before them default to
 * null.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
public data class CreateChannel(

    override var params: Params

    ) : EndpointRequestType<CreateChannel.Params, CreateChannel.Response> {

    override var method: String = "channel.create"

    /**
     * Only params is in the primary constructor, so equals, hashCode and copy ignore this id, and
     * copy() makes a new one.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    /**
     * Assigned only once a reply arrives, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var result: Response

    override lateinit var error: EndpointError

    // MARK: - Params
    @Serializable
    public data class Params(
        public var countryCode: String? = null,
        public var phoneNumber: String? = null,
        public var title: String? = null,
        public var topic: String? = null,
        public var parentId: String? = null,
        public var icon: String? = null,
        public var channelType: String,
        public var nsfw: Boolean,
        public var recipients: Array<String>,
        public var visibility: String,
    ) : NetworkObject() {

    }

    // MARK: - Response
    @Serializable
    public class Response() : PublicChannel() {

    }


}
