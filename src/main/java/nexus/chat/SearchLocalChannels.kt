/*
 * Runs a local channel search for text, capped by limit, against the database passed in. Any
 * exception is logged and yields an empty mutable list instead.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.ChannelObject
import nexus.core.util.Logger

internal class SearchLocalChannels(private val text: String, private val limit: Int): (SQLiteDatabase) -> MutableList<ChannelObject> {

    override fun invoke(database:SQLiteDatabase):MutableList<ChannelObject> {
        return try {
            ChannelObject.search(database, text, limit)
        }catch (e:Exception){
            Logger.log("searchLocalChannels","$e",false)
            mutableListOf()
        }
    }

}
