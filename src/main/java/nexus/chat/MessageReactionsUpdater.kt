/*
 * Turns a fetched reaction response into ReactionStruct entries on a stored message, saves the
 * message, then pushes an Update notification through the chat kit's messageUpdates. It returns
 * null when the message isn't found.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.methods.message.GetMessageReactions
import nexus.chat.models.MessageObject
import nexus.chat.models.ReactionStruct
import nexus.core.NCPCore
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/** Stores the fetched reactions on the message and publishes the update. */
internal class MessageReactionsUpdater(
        private val channelId: String,
        private val messageId: Long,
        private val resp: GetMessageReactions.Response,
        private val controller: MessageController
) : Function1<SQLiteDatabase, Unit?> {
    override operator fun invoke(db: SQLiteDatabase): Unit? {
        val messageObj = MessageObject.findByChannelId(db, channelId, messageId)
        return if (messageObj != null) {
            val reactions: ArrayList<ReactionStruct> = ArrayList()
            // Each count key becomes one entry; for example, counts {like=3} plus a like by the
            // current account gives ReactionStruct(like, true, 3). Null counts leave the list
            // empty, which still replaces the stored reactions.
            resp.counts?.onEach {
                var accId: Boolean = false
                resp.reactions.onEach { reaction ->
                    if (reaction.reaction == it.key && reaction.accountID == NCPCore.instance.getCurrentAccount()?.accountId) {
                        accId = true
                        return@onEach
                    }
                }
                reactions.add(ReactionStruct(it.key, accId, it.value))
            }
            messageObj.reactions = reactions.toTypedArray()
            // The message is saved before notifying, so listeners read the stored state.
            messageObj.update(db)
            val chatKit = controller.core.getChatKit()
            chatKit.messageUpdates.accept(NotifyObject(NotifyType.Update, messageObj))
        } else null
    }
}
