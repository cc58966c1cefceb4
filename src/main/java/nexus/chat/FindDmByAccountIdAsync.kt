/*
 * Returns the direct-message channel found for an account, printing the stack trace of any lookup
 * failure.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject

internal fun findDmByAccountIdAsync(database: SQLiteDatabase, accountId: String): Any? {
    return try {
        ChannelObject.findDM(database, accountId)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
