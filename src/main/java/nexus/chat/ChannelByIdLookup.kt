/*
 * Runs against an open database to save the fetched channels and then emit the one whose channelId
 * matches, completing the stream, or signals ChannelNotFound when none matches.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject

class ChannelByIdLookup(
    private val controller: ChannelController,
    private val response: GetChannel.Response,
    private val channelId: String,
    private val emitter: ObservableEmitter<ChannelObject>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        val channels = controller.saveChannels(
            database,
            response.channels,
            true,
            false
        )

        var hasResult = false

        // Try to find requested channel
        val channelObject = channels.find { it.channelId == channelId }

        if (channelObject != null) {
            hasResult = true
            emitter.onNext(channelObject)
            emitter.onComplete()
        }

        if (!hasResult) {
            emitter.onError(ChannelController.ChannelControllerError.ChannelNotFound.error)
        }

    }
}
