/*
 * Maps a localized description to one SQLite row keyed by id, with the Descriptions details stored
 * as JSON text. The instance methods write or remove this object's own row. The companion builds
 * the table, reads rows back through unBox and deletes in bulk. language and details are lateinit
 * and must be set before insert or update.
 */
package nexus.wallet.models

import android.content.ContentValues
import android.database.Cursor

import androidx.core.database.getDoubleOrNull
import androidx.core.database.getStringOrNull

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer
import nexus.wallet.common.Descriptions

class DescriptionObject(var id: String): DBObject {

	lateinit var language: String
	lateinit var details: Descriptions
	var updatedAt = 0.0

	override fun insert(db: SQLiteDatabase): Long {

		val cv = ContentValues()

		cv.put(Companion.ID, id)
		cv.put(Companion.LANGUAGE, language)
		cv.put(Companion.UPDATED_AT, updatedAt)
		cv.put(Companion.DETAILS, jsonSerializer.toJson(details))

		// REPLACE means that inserting an id that already exists overwrites that row instead of
		// failing.
		return db.insert(table, cv, ConflictAlgorithm.REPLACE)

	}

	override fun update(db: SQLiteDatabase): Int {

		val cv = ContentValues()

		cv.put(Companion.ID, id)
		cv.put(Companion.LANGUAGE, language)
		cv.put(Companion.UPDATED_AT, updatedAt)
		cv.put(Companion.DETAILS, jsonSerializer.toJson(details))

		// Rewrites every column of the row whose id matches and returns the number of rows
		// changed, which is 0 if no such row exists.
		return db.update(table, cv, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)

	}

	override fun delete(db: SQLiteDatabase): Int {

		return db.delete(table, "$ID = ?", arrayOf(id))

	}

	companion object: DAO<DescriptionObject, String> {

		override var table: String = "wallet_description_table"

		override fun createTable(): String {

			// With the default table name this builds: CREATE TABLE IF NOT EXISTS
			// wallet_description_table ("id" TEXT PRIMARY KEY NOT NULL, "language" TEXT, "details"
			// TEXT, "updatedAt" REAL).
			var query = "CREATE TABLE IF NOT EXISTS $table ("
			query += "\"$ID\" TEXT PRIMARY KEY NOT NULL, "
			query += "\"$LANGUAGE\" TEXT, "
			query += "\"$DETAILS\" TEXT, "
			query += "\"$UPDATED_AT\" REAL"
			query += ")"

			return query

		}

		override fun findAll(db: SQLiteDatabase): ArrayList<DescriptionObject> {

			val cursor = db.query("SELECT * FROM $table", null)
			val values = arrayListOf<DescriptionObject>()

			cursor.use {
				while (cursor.moveToNext()) {
					values.add(unBox(db, cursor))
				}
			}

			return values

		}

		fun findAll(db: SQLiteDatabase, ids: Array<kotlin.String>): ArrayList<DescriptionObject> {

			// Adds one placeholder for each id, so three ids give IN (?,?,?), and the values are
			// bound rather than spliced into the SQL.
			val queryText = "SELECT * FROM $table WHERE id in (${ids.joinToString(",") { "?" }})"
			val cursor = db.query(queryText, ids)
			val values = arrayListOf<DescriptionObject>()

			cursor.use {
				while (cursor.moveToNext()) {
					values.add(unBox(db, cursor))
				}
			}

			return values

		}

		override fun findBy(db: SQLiteDatabase, id: String): DescriptionObject? {

			val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))

			// Returns the first matching row or null, and the cursor is closed in either case.
			return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }

		}

		override fun unBox(db: SQLiteDatabase, cursor: Cursor): DescriptionObject {

			val id = cursor.getString(cursor.getColumnIndex(ID))
			val value = DescriptionObject(id)

			// A null language falls back to "en", and a null updatedAt falls back to 0.0.
			value.language = cursor.getStringOrNull(cursor.getColumnIndex(LANGUAGE)) ?: "en"

			value.updatedAt = cursor.getDoubleOrNull(cursor.getColumnIndex(UPDATED_AT)) ?: 0.0

			// A null details column throws, so a single such row makes findAll or findBy fail.
			value.details = cursor.getStringOrNull(cursor.getColumnIndex(DETAILS))
				?.let { jsonSerializer.fromJson(it, Descriptions::class.java) } ?: throw Exception(
				"Description not found"
			)

			return value

		}

		fun deleteAll(db: SQLiteDatabase): Int {

			// Passing a null where clause removes every row, and the call returns how many rows
			// were deleted.
			return db.delete(table, null, null)

		}

		const val ID = "id"
		const val LANGUAGE = "language"
		const val DETAILS = "details"
		const val UPDATED_AT = "updatedAt"

	}

}
