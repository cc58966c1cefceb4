/*
 * Stores user account profiles in an SQLite table through the Selekt database wrapper and turns
 * each row into an AccountObject. The companion object acts as the DAO. It creates and migrates
 * the table, runs the lookups and maps each row through unBox. Several lookups hand off to
 * contact-aware extension functions whenever NCPCore.contactsAvailable is true. Every row mapped
 * by unBox also runs checkUserUpdates, which may write a new ttl back and ask the account
 * controller for a fresh profile, so a read can cause a write and a profile request. Instances
 * hold the column values as mutable fields, derive display values from them and write themselves
 * back with insert, update and delete, with emails, phones and languages kept as JSON text.
 */
package nexus.core.models

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.flow.Flow
import nexus.contact.extensions.findAllContacts
import nexus.contact.extensions.findByContacts
import nexus.contact.extensions.findBySearchContacts
import nexus.core.NCPCore
import nexus.core.jsonSerializer
import nexus.core.controllers.FileController
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.extentions.displayName
import nexus.core.extentions.initials
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.publicmethods.PublicProfile.EmailInfo
import nexus.core.methods.publicmethods.PublicProfile.PhoneInfo

class AccountObject(val accountId: String) : DBObject {
    /**
     * Callers reach the DAO through the class name, as in AccountObject.findBy(db, id), because
     * the companion implements DAO keyed by the String accountId.
     */
    companion object : DAO<AccountObject, String> {
        override var table: String = "account_table"

        const val ACCOUNT_ID: String = "accountId"
        const val CATEGORY: String = "category"
        const val ACCOUNT_TYPE: String = "accountType"
        const val VISIBILITY : String = "visibility"
        const val FIRST_NAME: String = "firstName"
        const val LAST_NAME: String = "lastName"
        const val USERNAME: String = "userName"
        const val NICKNAME: String = "nickname"
        const val PERSONAL_NOTE: String = "personalNote"
        const val TIMEZONE: String = "timezone"
        const val ALT_NAME: String = "altName"
        const val REMOTE_FILE_ID: String = "remoteFileId"
        const val LOCAL_FILE_NAME: String = "localFileName"
        const val LOCAL_THUMB_NAME: String = "localThumbName"
        const val TTL: String = "ttl"
        const val LAST_SEEN: String = "lastSeen"
        const val BIRTHDAY: String = "birthday"
        const val STATUS: String = "status"
        const val STATE: String = "state"
        const val CUSTOM_STATUS: String = "customStatus"
        const val EMOJI: String = "emoji"
        const val ACTIVITY: String = "activity"
        const val EMAILS: String = "emails"
        const val PHONES: String = "phones"
        const val LANGUAGES: String = "languages"
        /**
         * GET_COUNT and GET_TS record how many times updateGetInfo ran for an account and the
         * epoch millis of its last run; getMostUsedAccounts ranks by GET_COUNT.
         */
        const val GET_COUNT: String = "getCount"
        const val GET_TS: String = "getTs"

        /**
         * Adds the two usage columns to tables created before they existed. The LIMIT 0 query
         * returns no rows but still exposes the column names. Any exception is logged and not
         * passed on to the caller.
         */
        fun migrateAccount(db: SQLiteDatabase) {
            try {
                val cursor = db.query("SELECT * FROM $table LIMIT 0", null)
                if (GET_COUNT !in cursor.columnNames) {
                    db.exec("ALTER TABLE $table ADD COLUMN `$GET_COUNT` INTEGER DEFAULT 0")
                }
                if (GET_TS !in cursor.columnNames) {
                    db.exec("ALTER TABLE $table ADD COLUMN `$GET_TS` INTEGER DEFAULT 0")
                }
                cursor.close()
            } catch (e: Exception) {
                Log.e("AccountObject", "migrateAccount: $e")
            }
        }

        /**
         * The NOT NULL columns status, ttl and lastSeen carry defaults, so a row inserted without
         * them is still valid. GET_COUNT and GET_TS have no default here, unlike in
         * migrateAccount, and unBox reads a NULL in either as 0.
         */
        override fun createTable(): String {
            val sb = StringBuilder()
            sb.append("CREATE TABLE IF NOT EXISTS \"$table\" (")
            sb.append("\"$ACCOUNT_ID\" TEXT PRIMARY KEY NOT NULL, ")
            sb.append("\"$CATEGORY\" INTEGER, ")
            sb.append("\"$ACCOUNT_TYPE\" INTEGER, ")
            sb.append("\"$VISIBILITY\" INTEGER, ")
            sb.append("\"$FIRST_NAME\" TEXT, ")
            sb.append("\"$LAST_NAME\" TEXT, ")
            sb.append("\"$USERNAME\" TEXT, ")
            sb.append("\"$NICKNAME\" TEXT, ")
            sb.append("\"$PERSONAL_NOTE\" TEXT, ")
            sb.append("\"$TIMEZONE\" TEXT, ")
            sb.append("\"$ALT_NAME\" TEXT, ")
            sb.append("\"$REMOTE_FILE_ID\" TEXT, ")
            sb.append("\"$LOCAL_FILE_NAME\" TEXT, ")
            sb.append("\"$LOCAL_THUMB_NAME\" TEXT, ")
            sb.append("\"$STATUS\" TEXT NOT NULL DEFAULT ('ACTIVE'), ")
            sb.append("\"$TTL\" REAL NOT NULL DEFAULT (0.0), ")
            sb.append("\"$LAST_SEEN\" REAL NOT NULL DEFAULT (0.0), ")
            sb.append("\"$BIRTHDAY\" REAL, ")
            sb.append("\"$STATE\" TEXT, ")
            sb.append("\"$CUSTOM_STATUS\" TEXT, ")
            sb.append("\"$EMOJI\" TEXT, ")
            sb.append("\"$ACTIVITY\" TEXT, ")
            sb.append("\"$EMAILS\" TEXT, ")
            sb.append("\"$PHONES\" TEXT,")
            sb.append("\"$GET_COUNT\" INTEGER, ")
            sb.append("\"$GET_TS\" INTEGER, ")
            sb.append("\"$LANGUAGES\" TEXT)")
            return sb.toString()
        }

        /**
         * When contacts are available the contact extension answers. Otherwise every row is read,
         * and each one passes through unBox and so through checkUserUpdates.
         */
        override fun findAll(db: SQLiteDatabase): ArrayList<AccountObject> {
            return if (NCPCore.contactsAvailable) {
                AccountObject.findAllContacts(db)
            } else {
                val accounts = ArrayList<AccountObject>()
                db.query("SELECT * FROM $table", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        accounts.add(unBox(db, cursor))
                    }
                }
                accounts
            }
        }

        /**
         * This uses the same dispatch as findAll, so the result may come from the contact
         * extension and not from this table.
         */
        override fun findBy(db: SQLiteDatabase, id: String): AccountObject? {
            return if (NCPCore.contactsAvailable) {
                AccountObject.findByContacts(db, id)
            } else {
                db.query("SELECT * FROM $table WHERE accountId = ?", arrayOf(id)).use { cursor ->
                    if (cursor.moveToFirst()) {
                        unBox(db, cursor)
                    } else {
                        null
                    }
                }
            }
        }

        /**
         * Unlike findBy, this always reads account_table directly, whatever the value of
         * contactsAvailable.
         */
        fun findAccount(db: SQLiteDatabase, accountId: String): AccountObject? {
            return db.query("SELECT * FROM $table WHERE accountId = ?", arrayOf(accountId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    unBox(db, cursor)
                } else {
                    null
                }
            }
        }

        /**
         * The schema does not make userName unique, so only the first matching row is returned.
         */
        fun findByUsername(db: SQLiteDatabase, username: String): AccountObject? {
            return db.query("SELECT * FROM $table WHERE userName = ?", arrayOf(username)).use { cursor ->
                if (cursor.moveToFirst()) {
                    unBox(db, cursor)
                } else {
                    null
                }
            }
        }

        /**
         * The text is wrapped as a substring pattern: for example, "ann" becomes "%ann%", which
         * matches "Joanna" in any of the five columns. Any % or _ typed by the user also acts as a
         * wildcard. The phones column holds JSON, so the match runs against the serialized text.
         */
        fun findBySearch(db: SQLiteDatabase, searchText: String, limit: Int, withContact: Boolean = true): ArrayList<AccountObject> {
            return if (withContact && NCPCore.contactsAvailable)
                AccountObject.findBySearchContacts(db, searchText, limit)
            else {
                val accounts = ArrayList<AccountObject>()
                val searchQuery = "%$searchText%"
                db.query("SELECT * FROM $table WHERE $USERNAME LIKE ? OR $FIRST_NAME LIKE ? OR $LAST_NAME LIKE ? OR $ALT_NAME LIKE ? OR $PHONES LIKE ? LIMIT $limit", arrayOf(searchQuery, searchQuery, searchQuery, searchQuery, searchQuery)).use { cursor ->
                    while (cursor.moveToNext()) {
                        accounts.add(unBox(db, cursor))
                    }
                }
                accounts
            }
        }

        /**
         * The statement gets one placeholder per id, and ids bind in order: three ids give "IN (?,
         * ?, ?)".
         */
        fun findAll(db: SQLiteDatabase, accountIds: Array<String>): ArrayList<AccountObject> {
            return if (NCPCore.contactsAvailable) {
                AccountObject.findAllContacts(db, accountIds)
            } else {
                val accounts = ArrayList<AccountObject>()
                db.query("SELECT * FROM $table WHERE $ACCOUNT_ID IN (${accountIds.joinToString { "?" }})", accountIds).use { cursor ->
                    while (cursor.moveToNext()) {
                        accounts.add(unBox(db, cursor))
                    }
                }
                accounts
            }
        }

        /**
         * Only accounts whose counter was raised at least once are returned, most used first, at
         * most limit rows.
         */
        fun getMostUsedAccounts(db: SQLiteDatabase, limit: Int): ArrayList<AccountObject> {
            val accounts = ArrayList<AccountObject>()
            db.query("SELECT * FROM $table WHERE $GET_COUNT > 0 ORDER BY $GET_COUNT DESC LIMIT $limit", null).use { cursor ->
                while (cursor.moveToNext()) {
                    accounts.add(unBox(db, cursor))
                }
            }
            return accounts
        }

        /**
         * Columns are found by name, so the column order of SELECT * does not matter. Each takeIf
         * on isNull turns an SQL NULL into a Kotlin null instead of whatever the getter returns
         * for NULL.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor) = AccountObject(cursor.getString(cursor.getColumnIndex(ACCOUNT_ID))).apply {
            category = cursor.getInt(cursor.getColumnIndex(CATEGORY)).takeIf { !cursor.isNull(cursor.getColumnIndex(CATEGORY)) }
            accountType = cursor.getInt(cursor.getColumnIndex(ACCOUNT_TYPE)).takeIf { !cursor.isNull(cursor.getColumnIndex(ACCOUNT_TYPE)) }
            visibility = cursor.getInt(cursor.getColumnIndex(VISIBILITY)).takeIf { !cursor.isNull(cursor.getColumnIndex(VISIBILITY)) }
            firstName = cursor.getString(cursor.getColumnIndex(FIRST_NAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(FIRST_NAME)) }
            lastName = cursor.getString(cursor.getColumnIndex(LAST_NAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(LAST_NAME)) }
            userName = cursor.getString(cursor.getColumnIndex(USERNAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(USERNAME)) }
            nickname = cursor.getString(cursor.getColumnIndex(NICKNAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(NICKNAME)) }
            personalNote = cursor.getString(cursor.getColumnIndex(PERSONAL_NOTE)).takeIf { !cursor.isNull(cursor.getColumnIndex(PERSONAL_NOTE)) }
            timezone = cursor.getString(cursor.getColumnIndex(TIMEZONE)).takeIf { !cursor.isNull(cursor.getColumnIndex(TIMEZONE)) }
            altName = cursor.getString(cursor.getColumnIndex(ALT_NAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(ALT_NAME)) }
            remoteFileId = cursor.getString(cursor.getColumnIndex(REMOTE_FILE_ID)).takeIf { !cursor.isNull(cursor.getColumnIndex(REMOTE_FILE_ID)) }
            localFileName = cursor.getString(cursor.getColumnIndex(LOCAL_FILE_NAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(LOCAL_FILE_NAME)) }
            localThumbName = cursor.getString(cursor.getColumnIndex(LOCAL_THUMB_NAME)).takeIf { !cursor.isNull(cursor.getColumnIndex(LOCAL_THUMB_NAME)) }
            // The ttl and lastSeen columns are REAL but are read with getLong, so any fractional
            // part is dropped.
            ttl = cursor.getLong(cursor.getColumnIndex(TTL))
            birthday = cursor.getLong(cursor.getColumnIndex(BIRTHDAY)).takeIf { !cursor.isNull(cursor.getColumnIndex(BIRTHDAY)) }
            status = cursor.getString(cursor.getColumnIndex(STATUS))
            // Rows written by insert, or added before migration, can hold NULL here, and that
            // falls back to 0.
            getTs = cursor.getLong(cursor.getColumnIndex(GET_TS)).takeIf { !cursor.isNull(cursor.getColumnIndex(GET_TS)) } ?: 0
            getCount = cursor.getInt(cursor.getColumnIndex(GET_COUNT)).takeIf { !cursor.isNull(cursor.getColumnIndex(GET_COUNT)) } ?: 0
            lastSeen = cursor.getLong(cursor.getColumnIndex(LAST_SEEN))
            state = cursor.getString(cursor.getColumnIndex(STATE))
            customStatus = cursor.getString(cursor.getColumnIndex(CUSTOM_STATUS)).takeIf { !cursor.isNull(cursor.getColumnIndex(CUSTOM_STATUS)) }
            emoji = cursor.getString(cursor.getColumnIndex(EMOJI)).takeIf { !cursor.isNull(cursor.getColumnIndex(EMOJI)) }
            activity = cursor.getString(cursor.getColumnIndex(ACTIVITY)).takeIf { !cursor.isNull(cursor.getColumnIndex(ACTIVITY)) }
            // Emails, phones and languages are JSON arrays. A NULL column yields an empty array,
            // never null.
            emails = cursor.getString(cursor.getColumnIndex(EMAILS)).takeIf { !cursor.isNull(cursor.getColumnIndex(EMAILS)) }?.let { jsonSerializer.fromJson(it, Array<EmailInfo>::class.java) } ?: emptyArray()
            phones = cursor.getString(cursor.getColumnIndex(PHONES)).takeIf { !cursor.isNull(cursor.getColumnIndex(PHONES)) }?.let { jsonSerializer.fromJson(it, Array<PhoneInfo>::class.java) } ?: emptyArray()
            languages = cursor.getString(cursor.getColumnIndex(LANGUAGES)).takeIf { !cursor.isNull(cursor.getColumnIndex(LANGUAGES)) }?.let { jsonSerializer.fromJson(it, Array<String>::class.java) } ?: emptyArray()
            // This runs last, so status and ttl are already loaded when checkUserUpdates tests
            // them.
            checkUserUpdates(db)
        }

        /**
         * Setting every ttl to 0 makes each account look expired, so the next unBox of each row
         * re-requests its profile. The return value is the number of rows changed.
         */
        fun clearTTLs(db: SQLiteDatabase): Int {
            val cv = ContentValues()
            cv.put(TTL, 0)
            return db.update(table, cv, null, null, ConflictAlgorithm.IGNORE)
        }

        /**
         * The id is placed inside a SQL literal with each single quote doubled, so O'Neil becomes
         * 'O''Neil'. The counter is increased in SQL, not from the in-memory getCount, so
         * concurrent callers do not overwrite each other.
         */
        internal fun updateGetInfo(db: SQLiteDatabase, accountId: String) {
            db.exec("UPDATE $table SET $GET_COUNT = $GET_COUNT + 1, $GET_TS = ${System.currentTimeMillis()} WHERE $ACCOUNT_ID = '${accountId.replace("'", "''")}'")
        }
    }

    var category: Int? = null
    var accountType: Int? = null
    var visibility: Int? = null
    var firstName: String? = null
    var lastName: String? = null
    var userName: String? = null
    var nickname: String? = null
    var personalNote: String? = null
    var timezone: String? = null
    var altName: String? = null
    var remoteFileId: String? = null
    var localFileName: String? = null
    var localThumbName: String? = null
    var status: String = "ACTIVE"
    var customStatus: String? = null
    var emoji: String? = null
    var activity: String? = null
    var state: String = PublicProfile.OnlineState.OFF.name
    /**
     * The ttl is an epoch-millis expiry. checkUserUpdates compares it with the current time.
     */
    var ttl: Long = 0
    var lastSeen: Long = 0
    var birthday: Long? = null
    var emails: Array<EmailInfo> = emptyArray()
    var phones: Array<PhoneInfo> = emptyArray()
    var languages: Array<String> = emptyArray()
    var getTs: Long = 0
    var getCount: Int = 0

    /**
     * This resolves the thumbnail name to a URL in the AVATARS file area. It is null when no
     * thumbnail name is stored.
     */
    val localThumbUrl: String?
        get() = localThumbName?.let { getFile(NCPCore.instance).getFileUrl(FileController.FileType.AVATARS, it) }

    val localFileUrl: String?
        get() = localFileName?.let { getFile(NCPCore.instance).getFileUrl(FileController.FileType.AVATARS, it) }

    /**
     * The name comes from the first non-empty source in this order: altName, unless it just
     * repeats the primary number; then first plus last name; then the formatted primary number;
     * then userName. Example: altName "+15550100", equal to the MAIN phone, and no names gives
     * toDisplayNumber of that phone.
     */
    val displayName: String?
        get() = altName?.takeIf { it.isNotEmpty() && it != primaryNumber } ?: String.displayName(firstName, lastName).takeIf { it.isNotEmpty() } ?: primaryNumber?.toDisplayNumber() ?: userName

    val initials: String
        get() = String.initials(firstName, lastName)

    /**
     * A phone typed MAIN wins; otherwise the first phone is used, and with no phones the result is
     * null.
     */
    val primaryNumber: String?
        get() = (phones.firstOrNull { it.type == "MAIN" } ?: phones.firstOrNull())?.number

    val isDeleted: Boolean
        get() = status == "DELETED"

    /**
     * Elvis binds tighter than &&, so this reads as (type check ?: true) && status is ACTIVE. A
     * null accountType counts as registered, and an accountType of 2 does not.
     */
    val isRegistered: Boolean
        get() = accountType?.let { it != 2 } ?: true && status == "ACTIVE"

    /**
     * The thumbnail is preferred; the full image is used only when there is no thumbnail name.
     */
    val displayAvatar: String?
        get() = localThumbUrl ?: localFileUrl

    /**
     * The emoji and the custom status are joined by a space and trimmed. Emoji only gives just the
     * emoji, and both null give "".
     */
    val statusText: String
        get() = "${emoji ?: ""} ${customStatus ?: ""}".trim()

    // The call forms some callers use for the properties above.
    @JvmName("displayNameOf") fun getDisplayName() = displayName
    @JvmName("localThumbUrlOf") fun getLocalThumbUrl() = localThumbUrl
    @JvmName("localFileUrlOf") fun getLocalFileUrl() = localFileUrl
    @JvmName("remoteFileIdOf") fun getRemoteFileId() = remoteFileId

    /**
     * This delegates to the account controller, which receives this object and the thumb flag.
     */
    suspend fun loadAvatar(thumb: Boolean): Flow<File> = getAccount(NCPCore.instance).loadAvatar(this, thumb)

    // Re-requests the profile of other users once the cached copy has expired
    fun checkUserUpdates(db: SQLiteDatabase) {
        // Deleted accounts are never refreshed. The check applies only once the current time has
        // passed ttl.
        if (status != "DELETED" && System.currentTimeMillis() > ttl) {
            val currentAccount = NCPCore.instance.currentAccount
            // The signed-in user's own account is skipped.
            if (accountId != currentAccount?.accountId) {
                // The ttl is moved ten seconds ahead and saved before the request goes out. Reads
                // of this row within that window pass the expiry test and send no duplicate
                // requests.
                ttl = System.currentTimeMillis() + 10000
                update(db)
                getAccount(NCPCore.instance).requestGetProfile(arrayOf(accountId))
            }
        }
    }

    /**
     * REPLACE removes any row with the same accountId and writes this one. GET_COUNT and GET_TS
     * are not written here, so on such a replace they come back NULL, which unBox reads as 0.
     */
    override fun insert(db: SQLiteDatabase): Long {
        val cv = ContentValues()
        cv.put(ACCOUNT_ID, accountId)
        cv.put(CATEGORY, category)
        cv.put(ACCOUNT_TYPE, accountType)
        cv.put(VISIBILITY, visibility)
        cv.put(FIRST_NAME, firstName)
        cv.put(LAST_NAME, lastName)
        cv.put(USERNAME, userName)
        cv.put(NICKNAME, nickname)
        cv.put(PERSONAL_NOTE, personalNote)
        cv.put(TIMEZONE, timezone)
        cv.put(ALT_NAME, altName)
        cv.put(REMOTE_FILE_ID, remoteFileId)
        cv.put(LOCAL_FILE_NAME, localFileName)
        cv.put(LOCAL_THUMB_NAME, localThumbName)
        cv.put(TTL, ttl)
        cv.put(BIRTHDAY, birthday)
        cv.put(STATUS, status)
        cv.put(LAST_SEEN, lastSeen)
        cv.put(STATE, state)
        cv.put(CUSTOM_STATUS, customStatus)
        cv.put(EMOJI, emoji)
        cv.put(ACTIVITY, activity)
        cv.put(EMAILS, jsonSerializer.toJson(emails))
        cv.put(PHONES, jsonSerializer.toJson(phones))
        cv.put(LANGUAGES, jsonSerializer.toJson(languages))
        return db.insert(table, cv, ConflictAlgorithm.REPLACE)
    }

    /**
     * Every column except accountId is rewritten from the fields, including the usage counters.
     * The row is chosen by accountId.
     */
    override fun update(db: SQLiteDatabase): Int {
        val cv = ContentValues()
        cv.put(CATEGORY, category)
        cv.put(ACCOUNT_TYPE, accountType)
        cv.put(VISIBILITY, visibility)
        cv.put(FIRST_NAME, firstName)
        cv.put(LAST_NAME, lastName)
        cv.put(USERNAME, userName)
        cv.put(NICKNAME, nickname)
        cv.put(PERSONAL_NOTE, personalNote)
        cv.put(TIMEZONE, timezone)
        cv.put(ALT_NAME, altName)
        cv.put(REMOTE_FILE_ID, remoteFileId)
        cv.put(LOCAL_FILE_NAME, localFileName)
        cv.put(LOCAL_THUMB_NAME, localThumbName)
        cv.put(TTL, ttl)
        cv.put(BIRTHDAY, birthday)
        cv.put(STATUS, status)
        cv.put(LAST_SEEN, lastSeen)
        cv.put(STATE, state)
        cv.put(CUSTOM_STATUS, customStatus)
        cv.put(EMOJI, emoji)
        cv.put(ACTIVITY, activity)
        cv.put(GET_COUNT, getCount)
        cv.put(GET_TS, getTs)
        cv.put(EMAILS, jsonSerializer.toJson(emails))
        cv.put(PHONES, jsonSerializer.toJson(phones))
        cv.put(LANGUAGES, jsonSerializer.toJson(languages))
        // This returns the number of rows changed. If no row has this accountId it returns 0 and
        // inserts nothing.
        return db.update(table, cv, "$ACCOUNT_ID = ?", arrayOf(accountId), ConflictAlgorithm.REPLACE)
    }

    /**
     * This returns the number of rows removed, which is 0 when the accountId is not stored.
     */
    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ACCOUNT_ID = ?", arrayOf(accountId))
    }
}
