/*
 * Applies the outcome of an edit-message call to the local store and then completes an RxJava
 * emitter with the server response. Given a SQLiteDatabase, it looks the message up by channel and
 * id. A non-null state writes the edit in, while a null state marks the message DELETED. Either
 * way the row is updated and the change is pushed to chatKit.messageUpdates as an Update
 * notification.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.EditMessage
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class EditMessageDatabaseUpdate(
    private val channelId: String,
    private val messageId: Long,
    private val emitter: ObservableEmitter<EditMessage.Response>,
    private val resp: EditMessage.Response,
    private val state: Int?,
    private val messageController: MessageController,
    private val req: EditMessage,
    private val text: String
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        try {
            MessageObject.findByChannelId(
                database,
                channelId,
                messageId
            )?.let { message ->
                state?.let {
                    message.state = it
                    message.entities = req.params.entities
                    message.body = text
                    messageController.updateLinkPreview(message)

                } ?: run { message.state = PublicMessage.MessageState.DELETED }
                message.update(database)
                messageController.core.chatKit.messageUpdates
                    .accept(NotifyObject(NotifyType.Update, message))
            }
            // The response is emitted even when no stored message matched, and only an exception
            // switches to onError.
            emitter.onNext(resp)
            emitter.onComplete()
        } catch (e: Exception) {
            Logger.log("requestEditMessage", e)
            emitter.onError(e)
        }
    }
}
