/*
 * Deletes the local channel records for the given local ids inside a database block, skipping ids
 * with no matching record.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject

internal class DeleteChannelLocalBlock(private val localChannelIds: Array<String>) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        localChannelIds.forEach { localId ->
            ChannelObject.findBy(database, localId)?.delete(database)
        }
    }
}
