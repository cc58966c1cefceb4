/*
 * Models a "channel.get.all" request that sends no arguments, because Params declares no
 * properties. It expects an array of PublicChannel objects in Response.
 */
package nexus.chat.methods.chat

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicChannel

@Serializable
public data class GetAllChannels(

    override var params: Params,

    ) : EndpointRequestType<GetAllChannels.Params, GetAllChannels.Response> {

    override var method: String = "channel.get.all"

    /**
     * This is a new uppercase UUID for each instance, and it is not part of equals or copy.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()

    override var version: Double = 1.0

    /**
     * Reading this before a reply has assigned it throws UninitializedPropertyAccessException.
     */
    override lateinit var result: Response

    override lateinit var error: EndpointError

    // MARK: - Params
    @Serializable
    public class Params() : NetworkObject() {

    }

    // MARK: - Response
    @Serializable
    public data class Response(

        public var channels: Array<PublicChannel>

    ) : NetworkObject() {

    }

}
