/*
 * Applies an attachment change to a stored message as a function run with a SQLite database. The
 * message is looked up by local id, and at most one change is made: a downloaded file name, a
 * downloaded thumbnail name or an uploaded server file id. The attach status is then set, the row
 * saved, and an Update notification sent. An unknown id returns null and changes nothing.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import java.io.File
import kotlin.jvm.internal.Ref
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * sendOfflineMessages is a shared flag that the caller reads after the database run, and it is set
 * only when a server file id is applied.
 */
internal class UpdateMessageAttachAction(
        private val localMessageId: String,
        private val localDownloadedPath: String?,
        private val localDownloadedThumbPath: String?,
        private val serverUploadedFileId: String?,
        private val sendOfflineMessages: Ref.BooleanRef,
        private val status: MessageObject.AttachStatus,
        private val controller: MessageController
) : (SQLiteDatabase) -> Unit? {
    override fun invoke(db: SQLiteDatabase): Unit? = MessageObject.findBy(db, localMessageId)?.let { message ->
        when {
            // Only the file name is kept, so "/files/abc.jpg" stores "abc.jpg".
            localDownloadedPath != null -> message.localFileId = File(localDownloadedPath).name
            localDownloadedThumbPath != null -> message.localThumbId = File(localDownloadedThumbPath).name
            serverUploadedFileId != null -> {
                sendOfflineMessages.element = true
                // Only the media part for the message type gets the id, and it is changed in
                // place. A null media object or part is skipped, but the flag is still set.
                var media = message.mediaObject
                // message type codes: 2 image, 3 video, 4 audio, 5 voice, 9 file, 11 gif
                when (message.type) {
                    PublicMessage.MessageType.GIF -> (if (media != null) media.gif else null)?.also { gif ->
                        gif.fileId = serverUploadedFileId
                    }
                    PublicMessage.MessageType.FILE -> (if (media != null) media.file else null)?.also { file ->
                        file.fileId = serverUploadedFileId
                    }
                    PublicMessage.MessageType.VOICE -> (if (media != null) media.voice else null)?.also { voice ->
                        voice.fileId = serverUploadedFileId
                    }
                    PublicMessage.MessageType.AUDIO -> (if (media != null) media.audio else null)?.also { audio ->
                        audio.fileId = serverUploadedFileId
                    }
                    PublicMessage.MessageType.VIDEO -> (if (media != null) media.video else null)?.also { video ->
                        video.fileId = serverUploadedFileId
                    }
                    PublicMessage.MessageType.IMAGE -> (if (media != null) media.image else null)?.also { image ->
                        image.fileId = serverUploadedFileId
                    }
                    else -> null
                }
                message.mediaObject = media
            }
        }
        // The status is set whenever the message exists, even if no path or id was given.
        message.attachStatus = this.status
        message.update(db)
        // Subscribers are notified after update(db), so they receive the saved state.
        controller.core.getChatKit().messageUpdates.accept(NotifyObject(NotifyType.Update, message))
    }
}
