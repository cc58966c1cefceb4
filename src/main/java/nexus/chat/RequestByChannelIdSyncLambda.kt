package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject
import kotlin.coroutines.resume

/**
 *  Saves the received channel and resumes with the first saved channel, or null if none was saved.
 */
class RequestByChannelIdSyncLambda(
    private val controller: ChannelController,
    private val response: GetChannel.Response,
    private val obs: CancellableContinuation<ChannelObject?>
): (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        // Only the first saved channel is kept; an empty save result resumes with null.
        val ch = controller.saveChannels(database, response.channels, true, false).firstOrNull()
        obs.resume(ch)
    }
}
