/*
 * Stores one plan per id in a SQLite table through the Selekt database, keeping the profile plan
 * and the plan info as JSON text columns beside the language. The companion object acts as the
 * DAO: it builds the table, queries rows and rebuilds objects in unBox, which also attaches the
 * stored descriptions for the row's language to the plan info. Instance methods write or delete
 * the row by id. price and findServicePrice read prices from planInfo's services matched by
 * service id.
 */
package nexus.billing.models

import android.content.ContentValues
import android.database.Cursor
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.service.Service
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer
import nexus.core.util.Currency

class PlanObject(var id: String,
                 var language: String,
                 var plan: ProfilePlan,
                 var planInfo: PlanInfo
) : DBObject {

    val price: Int get() {
        // Sums the recurring amount of each profile service that is not removed and is
        // auto-activated, looking it up in planInfo by serviceID. A service with no match or no
        // recurring amount counts as 0, and purchaseAmount is not used here.
        return plan.services.filter { it.state != ProfileService.State.removed && it.activation == ProfileService.Activation.auto }.sumBy {
            val planService = planInfo.services.find { inf -> inf.id == it.serviceID }
            planService?.recurringAmount ?: 0
        }
    }

    /**
     * Takes the first service's currency and falls back to USD when that yields null, as when
     * there are no services.
     */
    val currency: Currency
        get() = planInfo.services.firstOrNull()?.currency ?: Currency.USD

    fun findServicePrice(serviceId: String): Int? {
        // Returns null both when no service has that id and when its recurring amount is null.
        return planInfo.services.firstOrNull { it.id == serviceId }?.recurringAmount
    }

    override fun insert(db: SQLiteDatabase): Long {
        val planValues = ContentValues()
        planValues.put(ID, this.id)
        planValues.put(LANGUAGE, this.language)
        planValues.put(PLAN, jsonSerializer.toJson(this.plan))
        planValues.put(PLAN_INFO, jsonSerializer.toJson(this.planInfo))
        // REPLACE means a row with the same id is overwritten instead of the insert failing.
        return db.insert(table, planValues, ConflictAlgorithm.REPLACE)

    }

    override fun update(db: SQLiteDatabase): Int {
        val planValues = ContentValues()
        planValues.put(LANGUAGE, this.language)
        planValues.put(PLAN, jsonSerializer.toJson(this.plan))
        planValues.put(PLAN_INFO, jsonSerializer.toJson(this.planInfo))
        // The id is not among the values, so the row keeps its key; the result is the number of
        // rows changed, which is 0 when the id is absent.
        return db.update(table, planValues, "$ID = ?", arrayOf(this.id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ID = ?", arrayOf(this.id))
    }

    companion object : DAO<PlanObject, String> {

        override var table = "plan_table"
        const val ID = "id"
        const val LANGUAGE = "language"
        const val PLAN = "plan"
        const val PLAN_INFO = "planInfo"


        override fun createTable(): String {
            // The id is the primary key, so there is one row per id whatever its language.
            return "CREATE TABLE IF NOT EXISTS $table ('$ID' TEXT PRIMARY KEY NOT NULL, " +
                    "'$LANGUAGE' TEXT NOT NULL, " +
                    "'$PLAN' TEXT, " +
                    "'$PLAN_INFO' TEXT)"
        }

        override fun findAll(db: SQLiteDatabase): ArrayList<PlanObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            val list = ArrayList<PlanObject>()
            cursor.use { while (cursor.moveToNext()) {
                list.add(unBox(db, cursor))
            } }
            return list
        }

        fun findAll(db: SQLiteDatabase, language: String): ArrayList<PlanObject> {
            val cursor = db.query("SELECT * FROM $table where $LANGUAGE = ?", arrayOf(language))
            val list = ArrayList<PlanObject>()
            cursor.use { while (cursor.moveToNext()) {
                list.add(unBox(db, cursor))
            } }
            return list
        }

        override fun findBy(db: SQLiteDatabase, id: String): PlanObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
            cursor.use { if (cursor.moveToFirst()) {
                return unBox(db, cursor)
            } }
            return null
        }

        fun deleteAll(db: SQLiteDatabase): Int {
            return db.delete(table, "", null)
        }

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): PlanObject {
            val id = cursor.getString(cursor.getColumnIndex(ID))
            val language = cursor.getString(cursor.getColumnIndex(LANGUAGE))
            val plan  = jsonSerializer.fromJson(cursor.getString(cursor.getColumnIndex(PLAN)), ProfilePlan::class.java)
            val publicPlan = jsonSerializer.fromJson(cursor.getString(cursor.getColumnIndex(PLAN_INFO)), PlanInfo::class.java)
            // The descriptions are not in the row (a transient field): the stored ones in the plan's language.
            publicPlan.descriptions = DescriptionObject.findAll(db).filterTo(ArrayList()) { it.language == language }
            return PlanObject(id, language, plan, publicPlan)
        }
    }


}
