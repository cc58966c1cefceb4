/*
 * Gets the direct-message channel for an account and emits it to an Rx observer. A local channel
 * of the chosen type is looked up in the given database first; if one exists it is emitted and the
 * stream completes. Otherwise a private CreateChannel request goes out over the network. The
 * returned channel is saved through the controller into the same database, and the first saved
 * channel is emitted.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

internal class CreateDirectMessageBlock(
    private val accountId: String,
    private val controller: ChannelController,
    private val emitter: ObservableEmitter<ChannelObject>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        // A direct message to the current account itself goes to its "Saved" channel
        val channelType = if (accountId == controller.core.currentAccount?.accountId) "Saved" else "DM"
        val channel = ChannelObject.findByType(database, accountId, channelType)
        if (channel != null) {
            emitter.onNext(channel)
            emitter.onComplete()
        } else {
            val request: CreateChannel = CreateChannel(
                CreateChannel.Params(
                    channelType = channelType,
                    nsfw = true,
                    recipients = arrayOf(accountId),
                    visibility = "private"
                )
            )

            // Saving uses the same database handle the block was invoked with, so the new channel
            // lands where the lookup above searched.
            controller.core.network.request(request) { r ->
                r.result?.let { result ->
                    val createdChannels = controller.saveChannels(db = database, channels = arrayOf<PublicChannel>(result), sync = true, notify = true)
                    // If saving yields no channel, the stream ends with ChannelCreateError instead
                    // of completing.
                    createdChannels.firstOrNull()?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    } ?: emitter.onError(ChannelController.ChannelControllerError.ChannelCreateError.error)
                }
                // An error response is logged and then fails the stream; a response with neither
                // result nor error emits nothing.
                r.error?.let {
                    Logger.log(it)
                    emitter.onError(it)
                }
            }
        }
    }
}
