/*
 * Reads every active channel from the database. On any exception it prints the stack trace and
 * returns that call's Unit instead of a list.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject

internal suspend fun ChannelController.getAllActiveChannels(
    database: SQLiteDatabase,
): Any {
    return try {
        ChannelObject.findAllActive(
            database,
            Int.MAX_VALUE,
            0
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
