/*
 * Applies a successful join to the local store and then completes the caller's emitter. If the
 * channel is stored, it gains a member row for the current account when it lacks one, and it is
 * broadcast as an Update. If the channel is missing, it is requested from the server through
 * ChannelController instead.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.UUID
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class JoinChannelTransaction(
    private val channelId: String,
    private val emitter: ObservableEmitter<JoinRecipientToChannel.Response>,
    private val response: JoinRecipientToChannel.Response,
    private val controller: ChannelController
) : Function1<SQLiteDatabase, Unit> {

    override fun invoke(database: SQLiteDatabase) {
        val channel = ChannelObject.findByChannelId(database, channelId)
        if (channel != null) {
            // Membership is matched on account id, and adding a member needs a current account
            // because the !! below throws otherwise.
            val member = channel.members.firstOrNull { it.accountId == controller.core.currentAccount?.accountId }
            if (member == null) {
                // For example, recipientsCount goes from 4 to 5. Groups get the member role and
                // other channels get subscriber, and roleObject stays null if the channel defines
                // no role with that name.
                channel.recipientsCount++
                val role = if (channel.isGroup) PublicChannel.Roles.member.name else PublicChannel.Roles.subscriber.name
                val roleObject = channel.roles.firstOrNull { it.name == role }
                ChannelMemberObject(UUID.randomUUID().toString()).apply {
                    accountId = controller.core.currentAccount!!.accountId
                    account = controller.getOwner(database, accountId)
                    localChannelId = channel.id
                    this.role = role
                    this.roleObject = roleObject
                    blockedAt = 0L
                    blockedBy = null
                    insert(database)
                    // The member row is inserted first, then members is replaced by a copy with it
                    // appended, and then the channel is saved.
                    channel.members = channel.members.toMutableList().also {
                        it.add(this)
                    }
                    channel.update(database)
                }
            }

            getChatKit(controller.core).channelUpdates.accept(
                NotifyObject(NotifyType.Update, channel)
            )

            emitter.onNext(response)
            emitter.onComplete()
        } else {
            // Channel is not stored locally yet, fetch it from the server
            controller.requestGetChannel(channelId)
        }
        // On the missing-channel path these are the only signals, so the caller gets the response
        // even though the channel was not found locally.
        emitter.onNext(response)
        emitter.onComplete()
    }
}
