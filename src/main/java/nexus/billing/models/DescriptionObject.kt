/*
 * Stores localized display text and image references for billing plans, services, providers and
 * plan categories in one SQLite table, through the Selekt database API. The companion object acts
 * as the DAO: it builds the schema, runs parameterized queries and turns each cursor row into an
 * instance through unBox. Instance methods write, rewrite or remove the single row keyed by id.
 * The column-name constants are shared by the schema, every read and every write, so a column
 * rename must go through them.
 */
package nexus.billing.models

import android.content.ContentValues
import android.database.Cursor
import androidx.core.database.getDoubleOrNull
import androidx.core.database.getStringOrNull
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.db.DAO
import nexus.core.db.DBObject

/**
 * One row of the description table: id is the primary key, and the nullable ids below tie the text
 * to a plan, service, provider or plan category.
 */
class DescriptionObject (

        var id: String,
        var language: String

        ) : DBObject {

    var planId: String? = null
    var serviceId: String? = null
    var providerId: String? = null
    var planCategoryId: String? = null
    var name: String? = null
    var title: String? = null
    var shortText: String? = null
    var longText: String? = null
    var backgroundImage: String? = null
    var logo: String? = null
    var icon: String? = null
    /**
     * Kept as a REAL column; 0.0 is also what unBox yields when the stored value is null.
     */
    var updatedAt: Double = 0.0

    companion object: DAO<DescriptionObject, String> {

        /**
         * Every statement in this class interpolates this name rather than binding it.
         */
        override var table = "billing_description_table"
        const val ID = "id"
        const val LANGUAGE = "language"
        const val PLAN_ID = "planId"
        const val SERVICE_ID = "serviceId"
        const val PROVIDER_ID = "providerId"
        const val PLAN_CATEGORY_ID = "planCategoryId"
        const val NAME = "name"
        const val TITLE = "title"
        const val SHORT_TEXT = "shortText"
        const val LONG_TEXT = "longText"
        const val BACKGROUND_IMAGE = "backgroundImage"
        const val LOGO = "logo"
        const val ICON = "icon"
        const val UPDATED_AT = "updatedAt"

        override fun createTable(): String {
            // The primary key on id is the only constraint, which is what lets insert's REPLACE
            // act as an upsert; planId, serviceId and language have no uniqueness rule.
            return "CREATE TABLE IF NOT EXISTS $table (" +
                    "\"$ID\" TEXT PRIMARY KEY NOT NULL, " +
                    "\"$LANGUAGE\" TEXT, " +
                    "\"$PLAN_ID\" TEXT, " +
                    "\"$SERVICE_ID\" TEXT, " +
                    "\"$PROVIDER_ID\" TEXT, " +
                    "\"$PLAN_CATEGORY_ID\" TEXT, " +
                    "\"$NAME\" TEXT, " +
                    "\"$TITLE\" TEXT, " +
                    "\"$SHORT_TEXT\" TEXT, " +
                    "\"$LONG_TEXT\" TEXT, " +
                    "\"$BACKGROUND_IMAGE\" TEXT, " +
                    "\"$LOGO\" TEXT, " +
                    "\"$ICON\" TEXT, " +
                    "\"$UPDATED_AT\" REAL)"
        }

        /**
         * Reads every row with no ORDER BY, so list order is whatever SQLite returns; an empty
         * table yields an empty list.
         */
        override fun findAll(db: SQLiteDatabase): ArrayList<DescriptionObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            val candidates = ArrayList<DescriptionObject>()
            cursor.use {
                while (cursor.moveToNext()) {
                    candidates.add(unBox(db, cursor))
                }
            }
            return candidates
        }

        fun findAll(db: SQLiteDatabase, ids: Array<String>): ArrayList<DescriptionObject> {
            // One placeholder is emitted per id, e.g. three ids give "id in (?,?,?)", and the same
            // array is bound as the arguments.
            val cursor = db.query("SELECT * FROM $table WHERE id in (${ids.joinToString(",") { "?" }})", ids)
            val candidates = ArrayList<DescriptionObject>()
            cursor.use {
                while (cursor.moveToNext()) {
                    candidates.add(unBox(db, cursor))
                }
            }
            return candidates
        }

        override fun findBy(db: SQLiteDatabase, id: String): DescriptionObject? {
            val cursor = db.query("SELECT * FROM $table WHERE id = ?", arrayOf(id))
            // Returns the first row or null; since id is the primary key there is at most one.
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByPlan(db: SQLiteDatabase, planId: String, language: String): DescriptionObject? {
            // Several rows may share a planId and language; with no ORDER BY, the one returned
            // among them is not fixed.
            val cursor = db.query("SELECT * FROM $table WHERE planId = ? AND language = ?", arrayOf(planId, language))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByCategory(db: SQLiteDatabase, planCategoryId: String, language: String): DescriptionObject? {
            // Same single-row rule as findByPlan, keyed by planCategoryId instead.
            val cursor = db.query("SELECT * FROM $table WHERE planCategoryId = ? AND language = ?", arrayOf(planCategoryId, language))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByServices(db: SQLiteDatabase, serviceIds: Array<String>, language: String): List<DescriptionObject> {
            // Argument order must match the placeholders: for ["a","b"] and "de" the clause is
            // "serviceId in (?,?) AND language = ?" bound to [a, b, de].
            val cursor = db.query("SELECT * FROM $table WHERE serviceId in (${serviceIds.joinToString(",") { "?" }}) AND language = ?", arrayOf(*serviceIds, language))
            val candidates = ArrayList<DescriptionObject>()
            cursor.use {
                while (cursor.moveToNext()) {
                    candidates.add(unBox(db, cursor))
                }
            }
            return candidates
        }

        fun findByProviders(db: SQLiteDatabase, providerIds: Array<String>, language: String): List<DescriptionObject> {
            // Built like findByServices, with provider ids placed before the language argument.
            val cursor = db.query("SELECT * FROM $table WHERE providerId in (${providerIds.joinToString(",") { "?" }}) AND language = ?", arrayOf(*providerIds, language))
            val candidates = ArrayList<DescriptionObject>()
            cursor.use {
                while (cursor.moveToNext()) {
                    candidates.add(unBox(db, cursor))
                }
            }
            return candidates
        }

        /**
         * Columns are found by name, so the column order of SELECT * does not matter.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor): DescriptionObject {
            val descriptionObject = DescriptionObject(
                    id = cursor.getString(cursor.getColumnIndex(ID)),
                    language = cursor.getStringOrNull(cursor.getColumnIndex(LANGUAGE)) ?: "en"
            )
            descriptionObject.planId = cursor.getStringOrNull(cursor.getColumnIndex(PLAN_ID))
            descriptionObject.serviceId = cursor.getStringOrNull(cursor.getColumnIndex(SERVICE_ID))
            descriptionObject.providerId = cursor.getStringOrNull(cursor.getColumnIndex(PROVIDER_ID))
            descriptionObject.planCategoryId = cursor.getStringOrNull(cursor.getColumnIndex(PLAN_CATEGORY_ID))
            descriptionObject.name = cursor.getStringOrNull(cursor.getColumnIndex(NAME))
            descriptionObject.title = cursor.getStringOrNull(cursor.getColumnIndex(TITLE))
            descriptionObject.shortText = cursor.getStringOrNull(cursor.getColumnIndex(SHORT_TEXT))
            descriptionObject.longText = cursor.getStringOrNull(cursor.getColumnIndex(LONG_TEXT))
            descriptionObject.backgroundImage = cursor.getStringOrNull(cursor.getColumnIndex(BACKGROUND_IMAGE))
            descriptionObject.logo = cursor.getStringOrNull(cursor.getColumnIndex(LOGO))
            descriptionObject.icon = cursor.getStringOrNull(cursor.getColumnIndex(ICON))
            // A null timestamp becomes 0.0, matching the field's default.
            descriptionObject.updatedAt = cursor.getDoubleOrNull(cursor.getColumnIndex(UPDATED_AT)) ?: 0.0
            return descriptionObject
        }

        fun deleteAll(db: SQLiteDatabase): Int {
            // A null where clause removes every row; the return value is the number of rows
            // deleted.
            return db.delete(table, null, null)
        }
    }

    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues()
        values.put(ID, id)
        values.put(LANGUAGE, language)
        values.put(PLAN_ID, planId)
        values.put(SERVICE_ID, serviceId)
        values.put(PROVIDER_ID, providerId)
        values.put(PLAN_CATEGORY_ID, planCategoryId)
        values.put(NAME, name)
        values.put(TITLE, title)
        values.put(SHORT_TEXT, shortText)
        values.put(LONG_TEXT, longText)
        values.put(BACKGROUND_IMAGE, backgroundImage)
        values.put(LOGO, logo)
        values.put(ICON, icon)
        values.put(UPDATED_AT, updatedAt)
        // With REPLACE, an existing row with the same id is removed and this one written in its
        // place, so insert also serves as a save.
        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    /**
     * The row is matched on id, which is left out of the values; if no row has this id nothing
     * changes and 0 is returned.
     */
    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues()
        values.put(LANGUAGE, language)
        values.put(PLAN_ID, planId)
        values.put(SERVICE_ID, serviceId)
        values.put(PROVIDER_ID, providerId)
        values.put(PLAN_CATEGORY_ID, planCategoryId)
        values.put(NAME, name)
        values.put(TITLE, title)
        values.put(SHORT_TEXT, shortText)
        values.put(LONG_TEXT, longText)
        values.put(BACKGROUND_IMAGE, backgroundImage)
        values.put(LOGO, logo)
        values.put(ICON, icon)
        values.put(UPDATED_AT, updatedAt)
        return db.update(table, values, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        // Removes at most one row, since id is the primary key; returns 0 when it was not stored.
        return db.delete(table, "$ID = ?", arrayOf(id))
    }
}
