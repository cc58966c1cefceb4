/*
 * Describes a request to the content.link.preview endpoint, with Params holding the link and
 * Response holding the page metadata. error and result are lateinit, so reading either before it
 * is set throws.
 */
package nexus.chat.methods

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class LinkPreview constructor(
    override var params: Params
) : EndpointRequestType<LinkPreview.Params, LinkPreview.Response> {

    override lateinit var error: EndpointError
    override lateinit var result: Response
    override var method: String = "content.link.preview"
    /**
     * The id is a new uppercase UUID for each instance. It is outside the constructor, so the data
     * class's equals ignores it.
     */
    override var id: String = UUID.randomUUID().toString().uppercase()
    override var version: Double = 1.0

    /**
     * These values are suggestions for Response.mediaType, which is a plain String and is not
     * checked against them.
     */
    object LinkMediaType {
        const val audio = "audio"
        const val image = "image"
        const val video = "video"
        const val application = "application"
    }

    @Serializable
    data class Params constructor(
        var link: String,
    ): NetworkObject()

    @Serializable
    data class Response constructor(
        var url: String,
        var title: String? = null,
        var siteName: String? = null,
        var description: String? = null,
        var mediaType: String? = null,
        var contentType: String? = null,
        var images: Array<String>? = null,
        var videos: Array<String>? = null,
        var favicons: Array<String>? = null
    ): NetworkObject()
}
