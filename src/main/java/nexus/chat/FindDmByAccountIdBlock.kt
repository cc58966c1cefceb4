/*
 * Looks up an account's direct-message channel and reports it on an Rx emitter, emitting and
 * completing when found.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.models.ChannelObject

internal class FindDmByAccountIdBlock(
    private val accountId: String,
    private val emitter: ObservableEmitter<ChannelObject>
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        try {
            val channel = ChannelObject.findDM(database, accountId)
            // A missing channel fails the stream with ChannelNotFound rather than completing
            // empty.
            channel?.let { emitter.onNext(it); emitter.onComplete() } ?: emitter.onError(ChannelController.ChannelControllerError.ChannelNotFound.error)
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }
}
