/*
 * Runs as a database callback that adjusts the reaction counts of one stored message, writes them
 * back and notifies message-update subscribers; failures are logged and sent to the observer as an
 * error.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.ReactionMessage
import nexus.chat.models.MessageObject
import nexus.chat.models.ReactionStruct
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

// Applies a reaction add/remove to the stored message and publishes the update.
internal class ReactionDatabaseUpdate(
    private val channelId: String,
    private val messageId: Long,
    private val observer: ObservableEmitter<ReactionMessage.Response>,
    private val action: PublicMessage.Reaction.Action,
    private val controller: MessageController,
    private val reaction: String,
): (SQLiteDatabase) -> Unit {
    /**
     * A missing message is a silent no-op: nothing is written or published, and the observer gets
     * no signal from here.
     */
    override fun invoke(db: SQLiteDatabase) {
        try {
            val messageObject =
                MessageObject.findByChannelId(
                    db,
                    channelId,
                    messageId
                )
            if (messageObject != null) {
                // Works on a mutable copy of the stored array; a message with no reactions starts
                // from an empty list.
                val messageReactions =
                    messageObject.reactions?.toMutableList()
                        ?: mutableListOf()
                if (action == PublicMessage.Reaction.Action.add) {
                    val reactionStruct =
                        messageReactions.firstOrNull {
                            it.reaction == reaction
                        }
                    if (reactionStruct != null) {
                        // For an existing reaction the count goes up by one, e.g. 2 becomes 3, and
                        // reacted is set to true.
                        reactionStruct.count += 1
                        reactionStruct.reacted = true
                    } else {
                        // The first use of this reaction starts it at count 1 with reacted set.
                        messageReactions.add(
                            ReactionStruct(
                                reaction,
                                true,
                                1
                            )
                        )
                    }
                } else if (action == PublicMessage.Reaction.Action.remove) {
                    val reactionStruct =
                        messageReactions.firstOrNull { it.reaction == reaction }
                    // Removing a reaction that is not present changes nothing, but the message is
                    // still rewritten and published below.
                    if (reactionStruct != null) {
                        reactionStruct.count -= 1
                        reactionStruct.reacted = false
                        // An entry that drops to 0, e.g. from 1, is taken off the message rather
                        // than kept with a zero count.
                        if (reactionStruct.count == 0) {
                            messageReactions.remove(reactionStruct)
                        }
                    }
                }
                // Reached for every action, so the write and the Update notification happen even
                // when the list is unchanged.
                messageObject.reactions =
                    messageReactions.toTypedArray()
                messageObject.update(db)
                // Subscribers are notified only after update(db) returns without throwing.
                controller.core.chatKit.messageUpdates.accept(
                    NotifyObject(
                        NotifyType.Update,
                        messageObject
                    )
                )
            }
        } catch (e: Exception) {
            Logger.log("MessageController", e)
            // Any exception from the lookup, the update or the notification ends the observer with
            // that error.
            observer.onError(e)
        }
    }
}
