/*
 * Stores call records in one SQLite table. Instances write themselves through insert, update and
 * delete, and the companion's queries read them back. Every query passes each row through unBox,
 * which decodes the participants from a JSON text column and then runs further lookups to attach
 * the caller account and the channel, so each row read costs extra queries. List queries return
 * the newest calls first by startedAt.
 */
package nexus.call.models

import android.content.ContentValues
import android.database.Cursor

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.chat.models.ChannelObject
import nexus.core.NCPCore
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.jsonSerializer
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject

class CallObject(
  var id: String,
  var type: PublicCall.CallType,
  var state: PublicCall.CallState,
  var channelId: String?,
  var participants: Array<PublicCall.CallParticipant>,
  var startedAt: Long,
  var endedAt: Long?,
  var connectedAt: Long?,
) : DBObject {

  /**
   * caller and channel are not stored columns; they stay null unless unBox fills them.
   */
  var caller: AccountObject? = null
  var channel: ChannelObject? = null

  /**
   * REPLACE overwrites any row with the same id instead of failing on the conflict, so insert also
   * works as an upsert.
   */
  override fun insert(db: SQLiteDatabase): Long {
    val contentValues = ContentValues()
    contentValues.put(ID, id)
    contentValues.put(TYPE, type.name)
    contentValues.put(STATE, state.name)
    contentValues.put(CHANNEL_ID, channelId)
    contentValues.put(STARTED_AT, startedAt)
    contentValues.put(ENDED_AT, endedAt)
    contentValues.put(CONNECTED_AT, connectedAt)

    val json = jsonSerializer.toJson(participants)
    contentValues.put(PARTICIPANTS, json)

    return db.insert(table, contentValues, ConflictAlgorithm.REPLACE)
  }

  /**
   * Writes every column except id to the row whose id matches, and returns the affected row count,
   * so 0 means no stored call had this id.
   */
  override fun update(db: SQLiteDatabase): Int {
    val contentValues = ContentValues()
    contentValues.put(TYPE, type.name)
    contentValues.put(STATE, state.name)
    contentValues.put(CHANNEL_ID, channelId)
    contentValues.put(STARTED_AT, startedAt)
    contentValues.put(ENDED_AT, endedAt)
    contentValues.put(CONNECTED_AT, connectedAt)

    val json = jsonSerializer.toJson(participants)
    contentValues.put(PARTICIPANTS, json)

    return db.update(table, contentValues, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
  }

  override fun delete(db: SQLiteDatabase): Int {
    return db.delete(table, "$ID = ?", arrayOf(id))
  }

  /**
   * With me true, returns the first participant whose accountID equals the current account's;
   * otherwise, the first whose accountID differs. With no core instance or account, the comparison
   * is against null.
   */
  fun findCaller(me: Boolean = false): PublicCall.CallParticipant? {
    return if (me) {
      participants.find { it.accountID == NCPCore.instance?.currentAccount?.accountId }
    } else {
      participants.find { it.accountID != NCPCore.instance?.currentAccount?.accountId }
    }
  }

  fun isVideo() = false

  /**
   * Gives whole seconds, and only when both times are set. For example, connectedAt 1000 and
   * endedAt 65500 give 64500 ms, which integer division turns into 64; a difference of zero or
   * less gives 0.
   */
  fun callTimeSec(): Long = if (endedAt != null && connectedAt != null) {
    val ms = (endedAt ?: 0L) - (connectedAt ?: 0L)
    if (ms > 0) ms / 1000 else 0L
  } else 0L

  fun toPublic() =
    PublicCall(
      id,
      type,
      channelId,
      state,
      participants,
      startedAt.toDouble(),
      endedAt?.toDouble(),
      connectedAt?.toDouble()
    )

  companion object : DAO<CallObject, String> {
    override var table: String = "call_table"
    const val ID = "id"
    const val TYPE = "type"
    const val STATE = "state"
    const val CHANNEL_ID = "channelId"
    const val PARTICIPANTS = "participants"
    const val STARTED_AT = "startedAt"
    const val ENDED_AT = "endedAt"
    const val CONNECTED_AT = "connectedAt"

    override fun findAll(db: SQLiteDatabase): ArrayList<CallObject> {
      val cursor =
        db.query("SELECT * FROM $table ORDER BY $STARTED_AT DESC", null)
      val items = ArrayList<CallObject>()
      cursor.use {
        while (cursor.moveToNext()) {
          items.add(unBox(db, cursor))
        }
      }
      return items
    }

    // Keyset paging. Without startId, returns the newest limit calls. With startId, reads that
    // call's startedAt and returns calls that started strictly earlier; for example, 5000 with
    // limit 20 gives the 20 latest below 5000. An unknown startId uses timestamp 0.
    fun findAll(db: SQLiteDatabase, startId: String?, limit: Int): ArrayList<CallObject> {
      val cursor =
        if (startId == null) {
          db.query("SELECT * FROM $table ORDER BY $STARTED_AT DESC LIMIT $limit", null)
        } else {
          val timestamp = findBy(db, startId)?.startedAt ?: 0
          db.query(
            "SELECT * FROM $table WHERE $STARTED_AT < $timestamp ORDER BY $STARTED_AT DESC " +
              "LIMIT $limit", null
          )
        }
      val items = ArrayList<CallObject>()
      cursor.use {
        while (cursor.moveToNext()) {
          items.add(unBox(db, cursor))
        }
      }
      return items
    }

    fun findByChannelId(db: SQLiteDatabase, channelId: String): ArrayList<CallObject> {
      val cursor =
        db.query(
          "SELECT * FROM $table WHERE $CHANNEL_ID = ? " +
            "ORDER BY $STARTED_AT DESC", arrayOf(channelId)
        )
      val items = ArrayList<CallObject>()
      cursor.use {
        while (cursor.moveToNext()) {
          items.add(unBox(db, cursor))
        }
      }
      return items
    }

    // Excludes conference calls and matches accountId as a substring anywhere in the raw
    // participants JSON text, not in the parsed fields.
    fun findByAccountId(db: SQLiteDatabase, accountId: String, limit: Int): ArrayList<CallObject> {
      val cursor =
        db.query(
          "SELECT * FROM $table WHERE $TYPE != '${PublicCall.CallType.conference}' " +
            "AND $PARTICIPANTS LIKE ? ORDER BY ${STARTED_AT} DESC LIMIT $limit",
          arrayOf("%$accountId%")
        )

      val items = ArrayList<CallObject>()
      cursor.use {
        while (cursor.moveToNext()) {
          items.add(unBox(db, cursor))
        }
      }
      return items
    }

    // Unlike the two-argument overload, returns only conference calls, capped at limit.
    fun findByChannelId(db: SQLiteDatabase, channelId: String, limit: Int): ArrayList<CallObject> {
      val cursor =
        db.query(
          "SELECT * FROM $table WHERE $TYPE == '${PublicCall.CallType.conference}' " +
            "AND ${CHANNEL_ID} == ? ORDER BY ${STARTED_AT} DESC LIMIT $limit",
          arrayOf(channelId)
        )

      val items = ArrayList<CallObject>()
      cursor.use {
        while (cursor.moveToNext()) {
          items.add(unBox(db, cursor))
        }
      }
      return items
    }

    // Returns null when no row matches; use closes the cursor on either path.
    override fun findBy(
      db: SQLiteDatabase,
      id: String
    ): CallObject? {
      val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
      cursor.use {
        if (cursor.moveToFirst()) {
          return unBox(db, cursor)
        }
      }
      return null
    }

    fun deleteAll(db: SQLiteDatabase): Int {
      return db.delete(table, "", null)
    }

    // id is the text primary key and type is required; every other column may hold null.
    override fun createTable(): String =
      "CREATE TABLE IF NOT EXISTS $table ('$ID' TEXT PRIMARY KEY NOT NULL, '$TYPE' TEXT NOT NULL, " +
        "'$STATE' TEXT, '$CHANNEL_ID' TEXT, '$PARTICIPANTS' TEXT, '$STARTED_AT' INTEGER, " +
        "'$ENDED_AT' INTEGER, '$CONNECTED_AT' INTEGER)"

    // Reads the cursor's current row by column name, so the caller must position the cursor first.
    // A null startedAt becomes 0, while null end and connect times stay null.
    override fun unBox(db: SQLiteDatabase, cursor: Cursor): CallObject {
      val columnId = cursor.getString(cursor.getColumnIndex(ID))
      // valueOf throws unless the text matches an enum constant name exactly; insert and update
      // store name, so their rows match.
      val callType = PublicCall.CallType.valueOf(cursor.getString(cursor.getColumnIndex(TYPE)))
      val callState = PublicCall.CallState.valueOf(cursor.getString(cursor.getColumnIndex(STATE)))
      val channelId = cursor.getString(cursor.getColumnIndex(CHANNEL_ID))

      var index = cursor.getColumnIndex(STARTED_AT)
      val startedAt = if (cursor.isNull(index)) null else cursor.getLong(index)

      index = cursor.getColumnIndex(ENDED_AT)
      val ended = if (cursor.isNull(index)) null else cursor.getLong(index)

      index = cursor.getColumnIndex(CONNECTED_AT)
      val connected = if (cursor.isNull(index)) null else cursor.getLong(index)

      val participantsJson = cursor.getString(cursor.getColumnIndex(PARTICIPANTS))
      val participants =
        jsonSerializer.fromJson(participantsJson, Array<PublicCall.CallParticipant>::class.java)
      val callObj = CallObject(
        columnId,
        callType,
        callState,
        channelId,
        participants,
        startedAt ?: 0L,
        ended,
        connected
      )
      // Uses the same rule as findCaller with me false. The account is fetched only when that
      // participant has an accountID.
      val callerP =
        participants.find { it.accountID != NCPCore.instance?.currentAccount?.accountId }
      callerP?.accountID?.let {
        callObj.caller = AccountObject.findAccount(db, it)
      }
      if (channelId != null) {
        callObj.channel = ChannelObject.findByChannelId(db, channelId)
      }
      return callObj
    }
  }

}
