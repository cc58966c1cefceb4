/*
 * Maps rows of the channel_members table to ChannelMemberObject and back. The companion serves as
 * the DAO: each query runs a SELECT and closes the cursor through use. Each row goes to unBox,
 * which also loads the member's account and channel role from their own tables. Instances write
 * themselves back with insert, update and delete, all keyed on id.
 */
package nexus.chat.models

import android.content.ContentValues
import android.database.Cursor

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.models.AccountObject

/**
 * id is the primary key; update and the instance delete match rows only by it.
 */
class ChannelMemberObject(var id: String) : DBObject {

  var accountId: String = ""

  var localChannelId: String = ""

  var status: Int = 0

  var blockedAt: Long? = null

  var blockedBy: String? = null

  var role: String = PublicChannel.Roles.member.name

  /**
   * unBox always sets account; a member built only through the constructor has none until it is
   * assigned, and reading it earlier throws.
   */
  lateinit var account: AccountObject

  /**
   * Stays null when no role row matches this member's role name in its channel.
   */
  var roleObject: ChannelRoleObject? = null

  // status 3 marks a blocked member
  val isBlocked: Boolean get() = status == PublicChannel.RecipientStatus.blocked

  companion object : DAO<ChannelMemberObject, String> {
    const val ID = "id"
    const val ACCOUNT_ID = "accountId"
    const val LOCAL_CHANNEL_ID = "localChannelId"
    const val STATUS = "status"
    const val BLOCKED_AT = "blockedAt"
    const val BLOCKED_BY = "blockedBy"
    const val ROLE = "role"

    override var table = "channel_members"

    /**
     * IF NOT EXISTS lets this run again without error. The cascading foreign key removes a
     * channel's members when that channel row is deleted, provided SQLite foreign key enforcement
     * is on.
     */
    override fun createTable(): String =
      "CREATE TABLE IF NOT EXISTS $table (" +
          "\"$ID\" TEXT PRIMARY KEY NOT NULL, " +
          "\"$ACCOUNT_ID\" TEXT NOT NULL DEFAULT '', " +
          "\"$LOCAL_CHANNEL_ID\" TEXT NOT NULL DEFAULT '', " +
          "\"$BLOCKED_AT\" INTEGER, " +
          "\"$BLOCKED_BY\" TEXT, " +
          "\"$STATUS\" INTEGER NOT NULL DEFAULT 0, " +
          "\"$ROLE\" TEXT NOT NULL DEFAULT '${PublicChannel.Roles.member.name}', " +
          "FOREIGN KEY (\"$LOCAL_CHANNEL_ID\") REFERENCES " +
          "${ChannelObject.table} (\"id\") ON DELETE CASCADE)"

    override fun findAll(db: SQLiteDatabase): ArrayList<ChannelMemberObject> {
      val cursor = db.query("SELECT * FROM $table", null)
      return cursor.use { ArrayList<ChannelMemberObject>().apply {
        while (cursor.moveToNext()) this.add(unBox(db, cursor))
      } }
    }

    override fun findBy(db: SQLiteDatabase, id: String): ChannelMemberObject? {
      val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
      return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
    }

    /**
     * An account may appear in several channels; this returns only the first row the query yields,
     * and with no ORDER BY that row is not fixed.
     */
    fun findByAccountId(db: SQLiteDatabase, accountId: String): ChannelMemberObject? {
      val cursor = db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ?", arrayOf(accountId))
      return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
    }

    fun findBy(db: SQLiteDatabase, accountId: String, localChannelId: String): ChannelMemberObject? {
      val cursor = db.query("SELECT * FROM $table WHERE $ACCOUNT_ID = ? AND $LOCAL_CHANNEL_ID = " +
          "?", arrayOf(accountId, localChannelId))
      return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
    }

    fun findAllBy(db: SQLiteDatabase, localChannelId: String, limit: Int = 25)
        : ArrayList<ChannelMemberObject> {
      // limit is placed straight into the SQL text; with the default of 25 a channel with more
      // members returns only 25 of them, in no fixed order.
      val cursor = db.query("SELECT * FROM $table WHERE $LOCAL_CHANNEL_ID = ? LIMIT $limit", arrayOf(localChannelId))
      return cursor.use { ArrayList<ChannelMemberObject>().apply {
        while (cursor.moveToNext()) this.add(unBox(db, cursor))
      } }
    }

    /**
     * Columns are read by name, so their order in the table does not matter; the two nullable
     * columns are checked with isNull so absent values stay null instead of 0 or empty.
     */
    override fun unBox(db: SQLiteDatabase, cursor: Cursor): ChannelMemberObject =
      ChannelMemberObject(cursor.getString(cursor.getColumnIndex(ID))).apply {
          this.accountId = cursor.getString(cursor.getColumnIndex(ACCOUNT_ID))
          this.localChannelId = cursor.getString(cursor.getColumnIndex(LOCAL_CHANNEL_ID))
          this.status = cursor.getInt(cursor.getColumnIndex(STATUS))
          this.blockedAt = cursor.getColumnIndex(BLOCKED_AT).let {
            if (cursor.isNull(it)) null else cursor.getLong(it)
          }
          this.blockedBy = cursor.getColumnIndex(BLOCKED_BY).let {
            if (cursor.isNull(it)) null else cursor.getString(it)
          }
          this.role = cursor.getString(cursor.getColumnIndex(ROLE))
          // When no account row exists, a bare AccountObject carrying only the id is used, so
          // account is always set.
          this.account = AccountObject.findBy(db, this.accountId) ?: AccountObject(this.accountId)
          // Roles are looked up by name within the member's own channel, so one role name can
          // resolve differently per channel.
          this.roleObject = ChannelRoleObject.findBy(db, this.role, this.localChannelId)
      }

    /**
     * Removes every member of one channel and returns how many rows went.
     */
    fun delete(db: SQLiteDatabase, localChannelId: String): Int =
      db.delete(table, "$LOCAL_CHANNEL_ID = ?", arrayOf(localChannelId))

    /**
     * A null where clause deletes all rows in the table.
     */
    fun deleteAll(db: SQLiteDatabase): Int = db.delete(table, null, null)
  }

  /**
   * With REPLACE, inserting an id that already exists overwrites that row instead of failing.
   */
  override fun insert(db: SQLiteDatabase): Long =
    db.insert(table, ContentValues().apply {
      put(ID, this@ChannelMemberObject.id)
      put(ACCOUNT_ID, this@ChannelMemberObject.accountId)
      put(BLOCKED_AT, this@ChannelMemberObject.blockedAt)
      put(BLOCKED_BY, this@ChannelMemberObject.blockedBy)
      put(STATUS, this@ChannelMemberObject.status)
      put(ROLE, this@ChannelMemberObject.role)
      put(LOCAL_CHANNEL_ID, this@ChannelMemberObject.localChannelId)
    }, ConflictAlgorithm.REPLACE)

  /**
   * Rewrites every column, id included, on the row whose id matches, and returns the number of
   * rows changed.
   */
  override fun update(db: SQLiteDatabase): Int =
    db.update(table, ContentValues().apply {
      put(ID, this@ChannelMemberObject.id)
      put(ACCOUNT_ID, this@ChannelMemberObject.accountId)
      put(BLOCKED_AT, this@ChannelMemberObject.blockedAt)
      put(BLOCKED_BY, this@ChannelMemberObject.blockedBy)
      put(STATUS, this@ChannelMemberObject.status)
      put(ROLE, this@ChannelMemberObject.role)
      put(LOCAL_CHANNEL_ID, this@ChannelMemberObject.localChannelId)
    }, "$ID = ?", arrayOf(this@ChannelMemberObject.id), ConflictAlgorithm.REPLACE)

  override fun delete(db: SQLiteDatabase): Int {
    return db.delete(table, "$ID = ?", arrayOf(this.id))
  }
}
