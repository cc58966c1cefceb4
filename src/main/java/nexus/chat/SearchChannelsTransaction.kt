/*
 * Database step that runs a text search over stored channels, capped by limit. It delivers the
 * whole result list as a single onNext followed by onComplete; any exception from the search goes
 * to the emitter as onError instead.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.ArrayList
import nexus.chat.models.ChannelObject

internal class SearchChannelsTransaction(
    private val text: String,
    private val limit: Int,
    private val emitter: ObservableEmitter<ArrayList<ChannelObject>>
) : Function1<SQLiteDatabase, Unit> {
    override fun invoke(database: SQLiteDatabase) {
        try {
            val result = ChannelObject.search(database, text, limit)
            emitter.onNext(result)
            emitter.onComplete()
        } catch (ex: Exception) {
            emitter.onError(ex)
        }
    }
}
