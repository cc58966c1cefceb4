/*
 * Re-sends a stored message into another channel and runs as a function over the database. It
 * reads the original message and resolves the target channel's local id. It then picks the
 * controller's add call that matches the message type, copying the body, entities, local file
 * paths and media details. Finally it calls sendOfflineMessages on the controller. Any exception
 * is logged and swallowed, so nothing is thrown to the caller.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.chat.models.GifObject
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import java.util.UUID

internal class ForwardMessageAction(private val localMessageId: String, private val channelId: String, private val controller: MessageController) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        try {
            // If the source message, the target channel or that channel's local id is missing,
            // nothing is added and sendOfflineMessages is not called.
            MessageObject.findBy(db, localMessageId)?.let { message ->
                ChannelObject.findByChannelId(db, channelId)?.id?.let { localChannelId ->
                    var entities: ArrayList<PublicMessage.Entity>? = null
                    // Copies the stored entities array into a fresh ArrayList for the add calls;
                    // it stays null when the message has no entities.
                    message.entities?.let { entities = arrayListOf(*it) }

                    // message type codes as stored in the database
                    when (message.type) {
                        // A type not listed here adds nothing, but sendOfflineMessages below still
                        // runs; text and SMS are forwarded only when the body is non-null.
                        PublicMessage.MessageType.TEXT, PublicMessage.MessageType.SMS -> {
                            message.body?.let {
                                // The text call takes an array of channel ids, so the single
                                // target is wrapped in a one-element array.
                                controller.addTextMessage(localChannelIds = arrayOf(localChannelId), text = it, entities = entities)
                            }
                        }

                        // Image, video and file messages need both the typed media payload and a
                        // local file path; if either is missing, the message is skipped without
                        // error. The thumbnail path and caption are passed along.
                        PublicMessage.MessageType.IMAGE -> {
                            message.mediaObject?.image?.let { image ->
                                message.localUrl?.let { localUrl ->
                                    controller.addImageMessage(localChannelId = localChannelId, localUrl = localUrl, localThumbUrl = message.localThumbUrl, image = image, text = message.body, entities = entities)
                                }
                            }
                        }

                        PublicMessage.MessageType.VIDEO -> {
                            message.mediaObject?.video?.let { video ->
                                message.localUrl?.let { localUrl ->
                                    controller.addVideoMessage(localChannelId = localChannelId, localUrl = localUrl, localThumbUrl = message.localThumbUrl, video = video, text = message.body, entities = entities)
                                }
                            }
                        }

                        PublicMessage.MessageType.FILE -> {
                            message.mediaObject?.file?.let { file ->
                                message.localUrl?.let { localUrl ->
                                    controller.addFileMessage(localChannelId = localChannelId, localUrl = localUrl, localThumbUrl = message.localThumbUrl, file = file, text = message.body, entities = entities)
                                }
                            }
                        }

                        // Voice passes only the voice payload and the local path; body and
                        // entities are not forwarded.
                        PublicMessage.MessageType.VOICE -> {
                            message.mediaObject?.voice?.let { voice ->
                                message.localUrl?.let { localUrl ->
                                    controller.addVoiceMessage(localChannelId = localChannelId, localUrl = localUrl, voice = voice)
                                }
                            }
                        }

                        // Location has no file, so the coordinates and label are taken from the
                        // stored media object.
                        PublicMessage.MessageType.LOCATION -> {
                            message.mediaObject?.location?.let { location ->
                                controller.addLocationMessage(localChannelId = localChannelId, latitude = location.latitude, longitude = location.longitude, label = location.label, entities = entities)
                            }
                        }

                        // Contact passes only the contact payload, with no text or entities.
                        PublicMessage.MessageType.CONTACT -> {
                            message.mediaObject?.contact?.let { contact ->
                                controller.addContactMessage(localChannelId = localChannelId, contact = contact)
                            }
                        }

                        PublicMessage.MessageType.GIF -> {
                            message.mediaObject?.gif?.let { gif ->
                                if (message.localUrl != null && gif.fileId != null) {
                                    // A GIF that has both a local file and a fileId is forwarded
                                    // from the local copy.
                                    controller.addGifMessage(localChannelId = localChannelId, localUrl = message.localUrl, localThumbUrl = message.localThumbUrl, gif = gif, text = message.body, entities = entities)
                                } else if (gif.externalGifUrl != null && gif.externalUrl != null) {
                                    // Otherwise an externally hosted GIF is rebuilt as a new
                                    // GifObject, with a fresh random id plus the stored external
                                    // URLs, size and dimensions. If neither branch matches,
                                    // nothing is added.
                                    val gifObject = GifObject(id = UUID.randomUUID().toString())
                                    gifObject.url = gif.externalUrl
                                    gifObject.gifUrl = gif.externalGifUrl
                                    gifObject.previewUrl = gif.externalThumbUrl
                                    gifObject.size = gif.size
                                    // The mime type is set to a fixed value here rather than
                                    // copied from the stored gif.
                                    gifObject.mimeType = "image/gif"
                                    gifObject.width = gif.w
                                    gifObject.height = gif.h
                                    controller.addGifMessage(localChannelId = localChannelId, gifObject = gifObject, text = message.body, entities = entities)
                                }
                            }
                        }
                    }
                    // Runs once after whichever add call was made, or none, as long as both
                    // lookups succeeded.
                    controller.sendOfflineMessages()
                }
            }
        } catch (e: Exception) {
            // Failures are logged under the label resendMessage and not rethrown, so the database
            // call returns normally.
            Logger.log("resendMessage", e)
        }
    }
}
