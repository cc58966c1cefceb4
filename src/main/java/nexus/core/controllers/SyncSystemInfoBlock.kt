package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.methods.system.SystemInfoNotify
import nexus.core.models.SystemObject

internal class SyncSystemInfoBlock(
    private val updates: Array<SystemInfoNotify.Params>
): (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        // Reuses the stored object per systemID or creates one; fields are overwritten, and a null
        // thumbnail clears it. The insert replaces any stored row of that systemID.
        updates.forEach {
            (SystemObject.findBy(db, it.systemID) ?: SystemObject(it.systemID)).apply {
                name = it.name
                color = it.color
                label = it.description
                // Stores the string's UTF-8 bytes as they are, with no decoding.
                thumbnail = it.thumbnail?.toByteArray()
                insert(db)
            }
        }
    }

}
