/*
 * Removes a channel the user has left from the local store and reports success. If the channel is
 * stored, its messages are deleted before the channel row, a Delete notice is broadcast, and
 * unread counts are recalculated after the deletion.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal class LeaveChannelTransaction(
    private val channelId: String,
    private val observer: ObservableEmitter<Boolean>,
    private val controller: ChannelController
) : Function1<SQLiteDatabase, Unit> {

    override fun invoke(database: SQLiteDatabase) {
        val channel = ChannelObject.findByChannelId(database, channelId)
        if (channel != null) {
            MessageObject.deleteAll(database, channelId)
            channel.delete(database)

            getChatKit(controller.core).channelUpdates.accept(
                NotifyObject(NotifyType.Delete, channel)
            )
            getChatKit(controller.core).message.calculateUnreadMessages()
        }
        // The emitter gets true even when no channel was stored, so leaving an unknown channel
        // still succeeds.
        observer.onNext(true)
        observer.onComplete()
    }
}
