/*
 * Runs as a database function: fetches messages of the given types in one local channel, capped by
 * limit, emits that list once, then completes the emitter.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.models.MessageObject

internal class ChannelMediaQuery(private val localChannelId: String, private val messageTypes: Array<Int>, private val limit: Int, private val emitter: ObservableEmitter<ArrayList<MessageObject>>) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        val list = MessageObject.findAllByType(db, localChannelId = localChannelId, types = messageTypes, limit = limit)
        emitter.onNext(list)
        emitter.onComplete()
    }
}
