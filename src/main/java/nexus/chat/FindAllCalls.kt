/*
 * Loads one page of call channels, bounded by limit and offset, into the caller's reference.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.jvm.internal.Ref
import nexus.chat.extentions.findAllCalls
import nexus.chat.models.ChannelObject

internal fun findAllCalls(database: SQLiteDatabase, result: Ref.ObjectRef<ArrayList<ChannelObject>>, limit: Int, offset: Int) {
    try {
        result.element = ChannelObject.findAllCalls(database, limit = limit, offset = offset)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
