/*
 * Stores GIF metadata, keyed by id, in the gifs table and rebuilds it from cursor rows. Each
 * instance writes or removes its own row. The companion object serves as the DAO that creates the
 * table, finds rows by id or url and converts them through unBox. Each optional field maps to a
 * nullable column, and reads check for SQL NULL, so a missing value comes back as null rather than
 * a zero or empty default.
 */
package nexus.chat.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject

class GifObject(var id: String) : DBObject {
    /**
     * Stored as 1 or 0 in an INTEGER column.
     */
    var hasAudio = false
    var title: String? = null
    var url: String? = null
    var gifUrl: String? = null
    var previewUrl: String? = null
    var mimeType: String? = null
    var size: Int? = null
    var height: Double? = null
    var width: Double? = null
    var duration: Int? = null

    /**
     * REPLACE overwrites any row already holding this id, so inserting the same GIF twice leaves
     * one row with the latest values.
     */
    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues().apply {
            put(ID, id)
            put(HAS_AUDIO, if (hasAudio) 1 else 0)
            put(TITLE, title)
            put(URL, url)
            put(GIF_URL, gifUrl)
            put(PREVIEW_URL, previewUrl)
            put(MIME_TYPE, mimeType)
            // A null size, height, width or duration is put as SQL NULL, not as 0.
            put(SIZE, size)
            put(HEIGHT, height)
            put(WIDTH, width)
            put(DURATION, duration)
        }
        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues().apply {
            put(ID, id)
            put(HAS_AUDIO, if (hasAudio) 1 else 0)
            put(TITLE, title)
            put(URL, url)
            put(GIF_URL, gifUrl)
            put(PREVIEW_URL, previewUrl)
            put(MIME_TYPE, mimeType)
            put(SIZE, size)
            put(HEIGHT, height)
            put(WIDTH, width)
            put(DURATION, duration)
        }
        // Matches the row by id and returns the number updated, 0 if this id was never inserted.
        return db.update(table, values, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ID = ?", arrayOf(id))
    }

    companion object : DAO<GifObject, String> {
        override var table = "gifs"
        /**
         * Height and width are REAL because they are held as Double; size and duration are INTEGER
         * to match their Int fields.
         */
        override fun createTable() = "CREATE TABLE IF NOT EXISTS $table (" +
                "\"$ID\" TEXT PRIMARY KEY NOT NULL, " +
                "\"$HAS_AUDIO\" INTEGER NOT NULL DEFAULT 0, " +
                "\"$TITLE\" TEXT, " +
                "\"$URL\" TEXT, " +
                "\"$GIF_URL\" TEXT, " +
                "\"$PREVIEW_URL\" TEXT, " +
                "\"$MIME_TYPE\" TEXT, " +
                "\"$SIZE\" INTEGER, " +
                "\"$HEIGHT\" REAL, " +
                "\"$WIDTH\" REAL, " +
                "\"$DURATION\" INTEGER)"

        const val ID = "id"
        const val HAS_AUDIO = "hasAudio"
        const val TITLE = "title"
        const val URL = "url"
        const val GIF_URL = "gifUrl"
        const val PREVIEW_URL = "previewUrl"
        const val MIME_TYPE = "mimeType"
        const val SIZE = "size"
        const val HEIGHT = "height"
        const val WIDTH = "width"
        const val DURATION = "duration"

        override fun findAll(db: SQLiteDatabase): ArrayList<GifObject> {
            val list = ArrayList<GifObject>()
            db.query("SELECT * FROM $table", null).use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(unBox(db, cursor))
                }
            }
            return list
        }

        /**
         * id is the primary key, so at most one row matches.
         */
        override fun findBy(db: SQLiteDatabase, id: String): GifObject? {
            db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        /**
         * url has no unique constraint, so when several rows share it only the first returned row
         * is used.
         */
        fun findByUrl(db: SQLiteDatabase, url: String): GifObject? {
            db.query("SELECT * FROM $table WHERE $URL = ?", arrayOf(url)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): GifObject {
            return GifObject(
                    id = cursor.getString(cursor.getColumnIndex(ID))
            ).apply {
                // Only the stored value 1 reads as true; 0 or any other number gives false.
                hasAudio = cursor.getInt(cursor.getColumnIndex(HAS_AUDIO)) == 1
                title = cursor.getColumnIndex(TITLE).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                url = cursor.getColumnIndex(URL).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                gifUrl = cursor.getColumnIndex(GIF_URL).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                previewUrl = cursor.getColumnIndex(PREVIEW_URL).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                mimeType = cursor.getColumnIndex(MIME_TYPE).let { if (cursor.isNull(it)) null else cursor.getString(it) }
                // getInt alone could not tell a NULL column from a stored 0, so isNull is checked
                // first and a missing size stays null.
                size = cursor.getColumnIndex(SIZE).let { if (cursor.isNull(it)) null else cursor.getInt(it) }
                height = cursor.getColumnIndex(HEIGHT).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                width = cursor.getColumnIndex(WIDTH).let { if (cursor.isNull(it)) null else cursor.getDouble(it) }
                duration = cursor.getColumnIndex(DURATION).let { if (cursor.isNull(it)) null else cursor.getInt(it) }
            }
        }
    }
}
