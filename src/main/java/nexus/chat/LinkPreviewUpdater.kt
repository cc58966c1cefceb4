/*
 * Decides whether a message's stored link preview must be cleared, left as it is or fetched again,
 * based on the first URL_PREVIEW entity in the message. With no such entity, a stored preview is
 * cleared by running UpdateLinkPreviewClearAction on the database. A new URL starts a socket
 * LinkPreview request only while connected, and the reply is built into a
 * MessageObject.LinkPreview and saved through UpdateLinkPreviewSetAction. Errors in the reply are
 * only logged.
 */
package nexus.chat

import nexus.chat.methods.LinkPreview
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger

internal class LinkPreviewUpdater(private val message: MessageObject, private val controller: MessageController) {
    fun update() {
        // A null or empty entity list returns at once, so a stored preview is kept in that case
        // rather than cleared.
        message.entities?.let { entities ->
            if (entities.isNotEmpty()) {
                var findUrl: PublicMessage.Entity? = null
                for (e in entities)
                    // Entity types are compared by ordinal, and the loop stops at the first match,
                    // so later preview entities are ignored.
                    if (e.type == PublicMessage.Entity.EntityType.URL_PREVIEW.ordinal) {
                        findUrl = e
                        break
                    }
                val url = findUrl
                // The clear action runs only when a preview is stored, so messages without one
                // cause no database write.
                if (url == null) {
                    if (message.linkPreview != null) {
                        controller.core.database.run(UpdateLinkPreviewClearAction(message, controller))
                    }
                } else {
                    url.value?.let { value ->
                        if (message.linkPreview?.url != value) {
                            // Offline, nothing is requested and nothing is queued for later, so a
                            // later update() call is needed.
                            if (NCPCore.instance.network.isConnected) {
                                val link = value
                                LinkPreview(LinkPreview.Params(link = link))
                                    .let { req ->
                                        controller.core.network.request(
                                            request = req,
                                            type = NetworkController.RequestType.SOCKET,
                                            timeOut = 30,
                                            completion = { response ->
                                                response.result?.let { result ->
                                                    var name = result.title
                                                    // The title falls back from title to siteName to the
                                                    // link itself, so it is never null: with no title
                                                    // and no site name, the preview title is the URL.
                                                    if (name == null) name = result.siteName
                                                    if (name == null) name = link
                                                    val description = result.description
                                                    val linkPreview = MessageObject.LinkPreview(
                                                        url = link,
                                                        title = name,
                                                        desc = if (description != null) description else "",
                                                        imageUrl = result.images?.firstOrNull(),
                                                        thumbUrl = result.favicons?.firstOrNull()
                                                    )
                                                    // This runs inside the completion callback and saves
                                                    // against the message captured when update() was
                                                    // called.
                                                    controller.core.database.run(UpdateLinkPreviewSetAction(message, linkPreview, controller))
                                                }
                                                response.error?.let {
                                                    // Result and error are checked separately, so a
                                                    // response carrying both saves the preview and logs
                                                    // the error.
                                                    Logger.log("updateLinkPreview", it)
                                                }
                                            }
                                        )
                                    }
                            }
                        }
                    }
                }
            }
        }
    }
}
