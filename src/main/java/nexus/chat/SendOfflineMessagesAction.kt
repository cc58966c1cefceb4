/*
 * Gathers this account's unsent messages from the database and groups them by channel id into send
 * bundles. A non-empty result is handed to the controller's bundle send. The controller's
 * messageQueue, keyed by message id, records each message as it is grouped, so a message already
 * there is skipped on later runs.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.extentions.findUnsentMessages
import nexus.chat.methods.message.BundleMessageStruct
import nexus.chat.models.MessageObject
import nexus.core.kit.Account
import nexus.core.util.Logger

internal class SendOfflineMessagesAction(
  private val currentAccount: Account,
  private val messageController: MessageController
) : (SQLiteDatabase) -> Unit {

  override fun invoke(db: SQLiteDatabase) {
    try {
      val bundleMessage = hashMapOf<String, ArrayList<BundleMessageStruct.SendMessage>>()
      for (message in MessageObject.findUnsentMessages(db, currentAccount.accountId)) {
        // A message already present in messageQueue was queued earlier and is not bundled again.
        if (messageController.messageQueue[message.id] == null) {
          // A message without a channelId is neither queued nor sent.
          message.channelId?.let { channelId ->
            messageController.messageQueue[message.id] = channelId
            // This appends to the channel's existing list. The elvis falls through to run only
            // when no list exists yet, and run then starts a list with this message.
            bundleMessage[channelId]?.add(
              BundleMessageStruct.SendMessage(
                localId = message.id,
                replyMessageId = message.replyMessage?.id,
                type = message.type,
                body = message.body,
                entities = message.entities,
                media = message.mediaObject
              )
            ) ?: run {
              bundleMessage[channelId] = arrayListOf(
                BundleMessageStruct.SendMessage(
                  localId = message.id,
                  replyMessageId = message.replyMessage?.id,
                  type = message.type,
                  body = message.body,
                  entities = message.entities,
                  media = message.mediaObject
                )
              )
            }
          }
        }
      }
      // An empty map never reaches sendMessageBundle.
      if (bundleMessage.size > 0) {
        messageController.sendMessageBundle(bundleMessage)
      }
    } catch (ex: Exception) {
      // On any exception the partly built bundle is dropped and nothing is sent, but the
      // messageQueue entries already written stay.
      Logger.log("sendOfflineMessages", ex)
    }
  }
}
