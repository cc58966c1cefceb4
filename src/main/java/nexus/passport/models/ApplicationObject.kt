/*
 * Maps passport application records to and from the applications table through a companion DAO.
 * The companion holds the table and column names that the schema, the queries and the instance
 * writers all share. Reads go through unBox, which turns each cursor row into an object, while
 * insert and update write every field back as one ContentValues row keyed by applicationId. Status
 * is stored as the enum constant's name and parsed back with valueOf. Missing timestamps are read
 * as 0.0, but a missing verification level stays null.
 */
package nexus.passport.models

import android.content.ContentValues
import android.database.Cursor
import androidx.core.database.getIntOrNull
import androidx.core.database.getStringOrNull
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.passport.methods.PassportManager

class ApplicationObject(
    var applicationId: String,
    var accountId: String
): DBObject {
    companion object: DAO<ApplicationObject, String> {
        /**
         * These names are both the schema's column names and the ContentValues and cursor keys, so
         * renaming one changes storage and mapping together.
         */
        const val APPLICATION_ID = "applicationId"
        const val ACCOUNT_ID = "accountId"
        const val FIRST_NAME = "firstName"
        const val LAST_NAME = "lastName"
        const val STATUS = "status"
        const val COUNTRY_NAME = "countryName"
        const val COUNTRY_ISO_CODE = "countryISOCode"
        const val CREATED_AT = "createdAt"
        const val UPDATED_AT = "updatedAt"
        const val SUBMITTED_AT = "submittedAt"
        const val VERIFICATION_LEVEL = "verificationLevel"

        override var table = "applications"
        override fun createTable(): String {
            // IF NOT EXISTS makes a rerun harmless, and the status default 'NEW' matches the
            // Kotlin field's default, so rows read back as ApplicationStatus.NEW.
            return "CREATE TABLE IF NOT EXISTS $table" +
                    " (\"$APPLICATION_ID\" TEXT PRIMARY KEY NOT NULL," +
                    " \"$ACCOUNT_ID\" TEXT NOT NULL," +
                    " \"$STATUS\" TEXT NOT NULL DEFAULT 'NEW'," +
                    " \"$FIRST_NAME\" TEXT," +
                    " \"$LAST_NAME\" TEXT," +
                    " \"$COUNTRY_NAME\" TEXT," +
                    " \"$COUNTRY_ISO_CODE\" TEXT," +
                    " \"$VERIFICATION_LEVEL\" INTEGER," +
                    " \"$CREATED_AT\" REAL," +
                    " \"$UPDATED_AT\" REAL," +
                    " \"$SUBMITTED_AT\" REAL)"
        }

        override fun findAll(db: SQLiteDatabase): ArrayList<ApplicationObject> {
            val applications = arrayListOf<ApplicationObject>()
            // use closes the cursor even if unBox throws; with no ORDER BY, rows come back in
            // whatever order SQLite returns.
            db.query("SELECT * FROM $table", null).use { cursor ->
                while (cursor.moveToNext()) {
                    applications.add(unBox(db, cursor))
                }
            }
            return applications
        }

        override fun findBy(db: SQLiteDatabase, id: String): ApplicationObject? {
            // applicationId is the primary key, so at most one row can match; no match falls
            // through to null.
            db.query("SELECT * FROM $table WHERE $APPLICATION_ID = ?", arrayOf(id)).use { cursor ->
                if (cursor.moveToFirst()) {
                    return unBox(db, cursor)
                }
            }
            return null
        }

        fun findByStatus(db: SQLiteDatabase, array: Array<String>): ArrayList<ApplicationObject> {
            // one bound placeholder per requested status
            val applications = arrayListOf<ApplicationObject>()
            // For example, two statuses make joinToString produce "IN (?, ?)", and the array
            // itself supplies the bound values in the same order.
            db.query("SELECT * FROM $table WHERE $STATUS IN (${array.joinToString { "?" }})", array).use { cursor ->
                while (cursor.moveToNext()) {
                    applications.add(unBox(db, cursor))
                }
            }
            return applications
        }
        /**
         * Every column is looked up by name, so the SELECT * column order doesn't matter; the two
         * id columns use getString because the schema declares them NOT NULL.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ApplicationObject {
            val application = ApplicationObject(
                cursor.getString(cursor.getColumnIndex(APPLICATION_ID)),
                cursor.getString(cursor.getColumnIndex(ACCOUNT_ID))
            )
            application.firstName = cursor.getStringOrNull(cursor.getColumnIndex(FIRST_NAME))
            application.lastName = cursor.getStringOrNull(cursor.getColumnIndex(LAST_NAME))
            // valueOf throws IllegalArgumentException if the stored text isn't the exact name of
            // an ApplicationStatus constant.
            application.status = PassportManager.ApplicationStatus.valueOf(cursor.getString(cursor.getColumnIndex(STATUS)))
            application.countryName = cursor.getStringOrNull(cursor.getColumnIndex(COUNTRY_NAME))
            application.countryISOCode = cursor.getStringOrNull(cursor.getColumnIndex(COUNTRY_ISO_CODE))
            // A NULL timestamp becomes 0.0, so after a read, a stored zero and a missing value
            // look the same.
            application.createdAt = (if (!cursor.isNull(cursor.getColumnIndex(CREATED_AT))) cursor.getDouble(cursor.getColumnIndex(CREATED_AT)) else 0.0)
            application.updatedAt = (if (!cursor.isNull(cursor.getColumnIndex(UPDATED_AT))) cursor.getDouble(cursor.getColumnIndex(UPDATED_AT)) else 0.0)
            application.submittedAt = (if (!cursor.isNull(cursor.getColumnIndex(SUBMITTED_AT))) cursor.getDouble(cursor.getColumnIndex(SUBMITTED_AT)) else 0.0)
            // Unlike the timestamps, a NULL level is kept as null rather than defaulted.
            application.verificationLevel = cursor.getIntOrNull(cursor.getColumnIndex(VERIFICATION_LEVEL))
            return application
        }

        fun deleteAll(db: SQLiteDatabase): Int {
            return db.delete(table, "", null)
        }
    }

    var firstName: String? = null
    var lastName: String? = null
    /**
     * Matches the column's DEFAULT 'NEW'.
     */
    var status: PassportManager.ApplicationStatus = PassportManager.ApplicationStatus.NEW
    var countryName: String? = null
    var countryISOCode: String? = null
    /**
     * 0.0 marks an unset time here and in unBox, and insert writes it as 0.0 rather than NULL.
     */
    var createdAt: Double = 0.0
    var updatedAt: Double = 0.0
    var submittedAt: Double = 0.0
    var verificationLevel: Int? = null

    /**
     * With REPLACE, a row that already has this applicationId is replaced rather than rejected, so
     * insert works as an upsert.
     */
    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues().apply {
            put(APPLICATION_ID, applicationId)
            put(ACCOUNT_ID, accountId)
            put(FIRST_NAME, firstName)
            put(LAST_NAME, lastName)
            // Stored by name so that unBox can restore the constant with valueOf.
            put(STATUS, status.name)
            put(COUNTRY_NAME, countryName)
            put(COUNTRY_ISO_CODE, countryISOCode)
            put(CREATED_AT, createdAt)
            put(UPDATED_AT, updatedAt)
            put(SUBMITTED_AT, submittedAt)
            // A null level is stored as SQL NULL.
            put(VERIFICATION_LEVEL, verificationLevel)
        }
        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues().apply {
            put(APPLICATION_ID, applicationId)
            put(ACCOUNT_ID, accountId)
            put(FIRST_NAME, firstName)
            put(LAST_NAME, lastName)
            put(STATUS, status.name)
            put(COUNTRY_NAME, countryName)
            put(COUNTRY_ISO_CODE, countryISOCode)
            put(CREATED_AT, createdAt)
            put(UPDATED_AT, updatedAt)
            put(SUBMITTED_AT, submittedAt)
            put(VERIFICATION_LEVEL, verificationLevel)
        }
        // The WHERE clause uses the current applicationId, so changing that property after loading
        // targets a different row, or none; returns the number of rows changed.
        return db.update(table, values, "$APPLICATION_ID = ?", arrayOf(applicationId), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        // Deletes only the row whose key matches the current applicationId and returns how many
        // rows went, which is 0 when none match.
        return db.delete(table, "$APPLICATION_ID = ?", arrayOf(applicationId))
    }
}
