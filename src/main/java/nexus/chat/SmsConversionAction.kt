package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.MessageToSms
import nexus.chat.models.MessageObject
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * This action is to update message type after SMS is sent (if the message object exists locally). Upon a successful update
 * the updated message is published to the message updates.
 */
internal class SmsConversionAction(private val channelId: String, private val messageId: Long, private val emitter: ObservableEmitter<MessageToSms.Response>,
                                   private val resp: MessageToSms.Response, private val smsId: String, private val fromPhoneNumber: String,
                                   private val toPhoneNumber: String, private val parts: Int?, private val messageController: MessageController): (SQLiteDatabase) -> Unit {

    /**
     * Runs against the open database. Every run ends with either onNext followed by onComplete, or
     * onError.
     */
    override fun invoke(database: SQLiteDatabase) {
        try {
            val message = MessageObject.findByChannelId(database, channelId, messageId)
            // A message not stored locally is not an error. The emitter still gets the response.
            message?.also {

                // update existing message with new type and SMS object
                it.type = PublicMessage.MessageType.SMS
                it.mediaObject = PublicMessage.MessageMedia(sms = PublicMessage.MessageMedia.MediaSMS(id = smsId, origin = fromPhoneNumber, destination = toPhoneNumber, parts = parts))
                // The row is saved before the update is published, so subscribers see what is
                // stored.
                it.update(database)

                // publish the updated message
                getChatKit(messageController.core).messageUpdates.accept(NotifyObject(type = NotifyType.Update, value = it))
            }

            // notify emitter of completion
            emitter.onNext(resp)
            // The emitter completes after a single item.
            emitter.onComplete()
        } catch (ex: Exception) {
            Logger.log("requestMessageConvert", ex)
            // An exception from the lookup, the update or the publish goes to onError instead of
            // completion.
            emitter.onError(ex)
        }
    }
}
