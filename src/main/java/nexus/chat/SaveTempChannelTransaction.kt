/*
 * Database step that resolves a public channel to a stored ChannelObject. If a row with the same
 * server channel id exists, it is emitted. Otherwise the channel is saved through saveChannels and
 * the first saved object is emitted. The outcome is an object plus completion, or
 * ChannelCreateError when saveChannels returns nothing.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.models.ChannelObject
import nexus.core.methods.publicmethods.PublicChannel

internal class SaveTempChannelTransaction(
    private val channel: PublicChannel,
    private val emitter: ObservableEmitter<ChannelObject>,
    private val controller: ChannelController
) : Function1<SQLiteDatabase, Unit> {
    override fun invoke(database: SQLiteDatabase) {
        val channelExists = ChannelObject.findByChannelId(database, channel.id)
        if (channelExists != null) {
            emitter.onNext(channelExists)
            emitter.onComplete()
        } else {
            // The let block evaluates to Unit, so the elvis branch runs only when firstOrNull is
            // null.
            controller.saveChannels(database, arrayOf(channel), false, false).firstOrNull()?.let {
                emitter.onNext(it)
                emitter.onComplete()
            } ?: emitter.onError(ChannelController.ChannelControllerError.ChannelCreateError.error)
        }
    }
}
