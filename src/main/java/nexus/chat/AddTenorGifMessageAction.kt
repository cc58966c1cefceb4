/*
 * Finds or creates a stored GifObject keyed by the Tenor tiny mp4 URL, then passes it to
 * `addGifMessage` to build the message. Unlike the other actions, it has no catch, so any
 * exception leaves `invoke`.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import java.util.UUID
import nexus.chat.methods.TenorMedia
import nexus.chat.models.GifObject
import nexus.core.methods.publicmethods.PublicMessage

internal class AddTenorGifMessageAction(
    private val gif: TenorMedia,
    private val messageController: MessageController,
    private val localChannelId: String,
    private val text: String,
    private val entities: ArrayList<PublicMessage.Entity>?,
    private val replyMessageId: Long?
) : (SQLiteDatabase) -> Unit? {
    // Returns null when the Tenor media lacks the mp4 or gif variant
    override fun invoke(database: SQLiteDatabase): Unit? {
        // Both variants are required, and either one missing returns null before any write.
        val tinyMp4 = gif.tinymp4 ?: return null
        val tinyGif = gif.tinygif ?: return null
        // `!!` throws if the mp4 variant has no URL. An existing row with that URL is reused
        // unchanged.
        var gifObject = GifObject.findByUrl(database, tinyMp4.url!!)
        if (gifObject == null) {
            gifObject = GifObject(id = UUID.randomUUID().toString())
            gifObject.url = tinyMp4.url
            gifObject.gifUrl = tinyGif.url
            gifObject.previewUrl = tinyGif.preview
            gifObject.size = tinyMp4.size
            // The main URL is the mp4 variant, so the type is video even though the GIF URL is
            // stored too.
            gifObject.mimeType = "video/mp4"
            // `dims` is read as width then height, and fewer than two entries throws.
            tinyGif.dims?.let {
                gifObject.width = it[0].toDouble()
                gifObject.height = it[1].toDouble()
            }
            gifObject.insert(database)
        }
        // Runs both for a found and for a newly inserted GifObject.
        messageController.core.chatKit.message.addGifMessage(
            localChannelId,
            gifObject = gifObject,
            text = text,
            entities = entities,
            replyMessageId = replyMessageId
        )
        return Unit
    }
}
