/*
 * Describes the "call.notify.media.negotiate" message, which pairs an SDP with optional tracks,
 * both typed from PublicCall.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicCall

@Serializable
class MediaNegotiateNotify :
    EndpointNotificationType<MediaNegotiateNotify.Params> {
    override var version: Double = 1.0
    override var method: String = "call.notify.media.negotiate"
    override var id: String? = null
    override lateinit var params: Params

    /**
     * The id here is required and separate from the nullable message id above, and tracks defaults
     * to null so it may be left out.
     */
    @Serializable
    class Params(
        var id: String,
        var sdp: PublicCall.SDP,
        var tracks: Array<PublicCall.Track>? = null
    ) : NetworkObject()
}
