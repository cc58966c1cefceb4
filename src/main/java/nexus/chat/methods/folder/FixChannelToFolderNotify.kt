/*
 * Models a "folder.fix.channel.notify" message that pairs one id with an array of channelIds, the
 * same shape as FixToChannelFolder's params.
 */
package nexus.chat.methods.folder

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
class FixChannelToFolderNotify: EndpointNotificationType<FixChannelToFolderNotify.Params> {
    /**
     * Null by default, unlike the UUID that the request types generate.
     */
    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "folder.fix.channel.notify"

    @Serializable
    class Params(
        var id: String,
        var channelIds: Array<String>
    ): NetworkObject()
}
