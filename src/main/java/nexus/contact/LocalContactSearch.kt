/*
 * Searches stored contacts for text, returning at most limit of them, as a suspend function over a
 * database. Any exception is logged and turned into an empty list.
 */
package nexus.contact

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.contact.models.ContactObject
import nexus.core.util.Logger

class LocalContactSearch(
    private val text: String,
    private val limit: Int
): suspend (SQLiteDatabase) -> List<ContactObject> {
    override suspend fun invoke(database: SQLiteDatabase): List<ContactObject> {
        return try {
            ContactObject.findBySearch(database, text, limit)
        } catch (e: Exception) {
            Logger.log("searchLocalChannels", e.toString(), false)
            emptyList()
        }
    }
}
