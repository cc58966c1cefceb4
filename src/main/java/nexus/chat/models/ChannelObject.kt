package nexus.chat.models

import android.content.ContentValues
import android.database.Cursor
import android.util.Log

import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase

import java.io.File

import kotlin.reflect.KProperty1

import kotlinx.coroutines.flow.Flow

import nexus.chat.getChatKit
import nexus.core.NCPCore
import nexus.core.jsonSerializer
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

class ChannelObject(var id: String) : DBObject {

    var channelId: String? = null
    var ownerId: String? = null
    var channelType: String = "DM"
    var title: String? = null
    var topic: String? = null
    var parentId: String? = null
    var remoteFileId: String? = null
    var localFileId: String? = null
    var localThumbId: String? = null
    var lastMessageId: Long? = null
    var pinnedMessageId: Long? = null
    var draft: String? = null
    var background: String? = null
    var sound: String? = null
    var url: String? = null
    var visibility: String = "private"
    var createdAt: Long = 0L
    var updatedAt: Long = 0L
    var recipientsCount: Int = 0
    var nsfw: Boolean = false
    var isActive: Boolean = true
    var unread: Boolean = false
    var isPinned: Boolean = false
    var historyForNewUsers: Boolean = false
    var deliveryOption: Int = 0
    var deliveryOptionTimer: Long = 0L
    var myFirstMessageId: Long = 0
    var lastVisibleMessageId: Long? = null
    var sendLastSeenMessageId: Long? = null
    var lastReadMessageId: Long? = null
    var lastDeliveredMessageId: Long? = null
    var myLastReadMessageId: Long? = null
    var myLastDeliveredMessageId: Long? = null
    var beforeGetMessageId: Long? = null
    var afterGetMessageId: Long? = null
    var unReadCount: Int = 0
    var mentionCount: Int = 0
    var lastMessage: MessageObject? = null

    var owner: AccountObject? = null
    var members: List<ChannelMemberObject> = emptyList()
    var roles: List<ChannelRoleObject> = emptyList()

    var callsCount: Int = 0
    var activeCall: PublicChannel.ActiveCall? = null

    fun copy(): ChannelObject = ChannelObject(id).also {
        it.channelId = channelId
        it.ownerId = ownerId
        it.channelType = channelType
        it.title = title
        it.topic = topic
        it.parentId = parentId
        it.remoteFileId = remoteFileId
        it.localFileId = localFileId
        it.localThumbId = localThumbId
        it.lastMessageId = lastMessageId
        it.pinnedMessageId = pinnedMessageId
        it.draft = draft
        it.background = background
        it.sound = sound
        it.url = url
        it.createdAt = createdAt
        it.updatedAt = updatedAt
        it.recipientsCount = recipientsCount
        it.nsfw = nsfw
        it.visibility = visibility
        it.isActive = isActive
        it.unread = unread
        it.isPinned = isPinned
        it.historyForNewUsers = historyForNewUsers
        it.deliveryOption = deliveryOption
        it.deliveryOptionTimer = deliveryOptionTimer
        it.myFirstMessageId = myFirstMessageId
        it.lastVisibleMessageId = lastVisibleMessageId
        it.sendLastSeenMessageId = sendLastSeenMessageId
        it.lastReadMessageId = lastReadMessageId
        it.lastDeliveredMessageId = lastDeliveredMessageId
        it.myLastReadMessageId = myLastReadMessageId
        it.myLastDeliveredMessageId = myLastDeliveredMessageId
        it.beforeGetMessageId = beforeGetMessageId
        it.afterGetMessageId = afterGetMessageId
        it.lastMessage = lastMessage
        it.owner = owner
        it.members = members
        it.roles = roles
        it.callsCount = callsCount
        it.unReadCount = unReadCount
        it.mentionCount = mentionCount
        it.activeCall = activeCall
    }

    override fun insert(db: SQLiteDatabase): Long {
        val cv = ContentValues()
        cv.put(ID, id)
        cv.put(CHANNEL_ID, channelId)
        cv.put(OWNER_ID, ownerId)
        cv.put(CHANNEL_TYPE, channelType)
        cv.put(TITLE, title)
        cv.put(TOPIC, topic)
        cv.put(PARENT_ID, parentId)
        cv.put(REMOTE_FILE_ID, remoteFileId)
        cv.put(LOCAL_FILE_ID, localFileId)
        cv.put(LOCAL_THUMB_ID, localThumbId)
        cv.put(LAST_MESSAGE_ID, lastMessageId)
        cv.put(PINNED_MESSAGE_ID, pinnedMessageId)
        cv.put(DRAFT, draft)
        cv.put(BACKGROUND, background)
        cv.put(SOUND, sound)
        cv.put(URL, url)
        cv.put(ACTIVE_CALL, if (activeCall != null) jsonSerializer.toJson(activeCall!!) else null)
        cv.put(VISIBILITY, visibility)
        cv.put(CREATED_AT, createdAt)
        cv.put(UPDATED_AT, updatedAt)
        cv.put(RECIPIENTS_COUNT, recipientsCount)
        cv.put(NSFW, if (nsfw) 1 else 0)
        cv.put(IS_ACTIVE, if (isActive) 1 else 0)
        cv.put(UNREAD, if (unread) 1 else 0)
        cv.put(IS_PINNED, if (isPinned) 1 else 0)
        cv.put(HISTORY_FOR_NEW_USERS, if (historyForNewUsers) 1 else 0)
        cv.put(DELIVERY_OPTION, deliveryOption)
        cv.put(DELIVERY_OPTION_TIMER, deliveryOptionTimer)
        cv.put(FIRST_MESSAGE_ID, myFirstMessageId)
        cv.put(LAST_VISIBLE_MESSAGE_ID, lastVisibleMessageId)
        cv.put(SEND_LAST_SEEN_MESSAGE_ID, sendLastSeenMessageId)
        cv.put(LAST_READ_MESSAGE_ID, lastReadMessageId)
        cv.put(LAST_DELIVERED_MESSAGE_ID, lastDeliveredMessageId)
        cv.put(MY_LAST_READ_MESSAGE_ID, myLastReadMessageId)
        cv.put(MY_LAST_DELIVERED_MESSAGE_ID, myLastDeliveredMessageId)
        cv.put(BEFORE_GET_MESSAGE_ID, beforeGetMessageId)
        cv.put(AFTER_GET_MESSAGE_ID, afterGetMessageId)
        cv.put(UNREAD_COUNT, unReadCount)
        cv.put(MENTION_COUNT, mentionCount)
        return db.insert(table, cv, ConflictAlgorithm.REPLACE)
    }

    override fun update(db: SQLiteDatabase): Int {
        val cv = ContentValues()
        cv.put(ID, id)
        cv.put(CHANNEL_ID, channelId)
        cv.put(OWNER_ID, ownerId)
        cv.put(CHANNEL_TYPE, channelType)
        cv.put(TITLE, title)
        cv.put(TOPIC, topic)
        cv.put(PARENT_ID, parentId)
        cv.put(REMOTE_FILE_ID, remoteFileId)
        cv.put(LOCAL_FILE_ID, localFileId)
        cv.put(LOCAL_THUMB_ID, localThumbId)
        cv.put(LAST_MESSAGE_ID, lastMessageId)
        cv.put(PINNED_MESSAGE_ID, pinnedMessageId)
        cv.put(DRAFT, draft)
        cv.put(BACKGROUND, background)
        cv.put(SOUND, sound)
        cv.put(URL, url)
        cv.put(ACTIVE_CALL, if (activeCall != null) jsonSerializer.toJson(activeCall!!) else null)
        cv.put(VISIBILITY, visibility)
        cv.put(CREATED_AT, createdAt)
        cv.put(UPDATED_AT, updatedAt)
        cv.put(RECIPIENTS_COUNT, recipientsCount)
        cv.put(NSFW, if (nsfw) 1 else 0)
        cv.put(IS_ACTIVE, if (isActive) 1 else 0)
        cv.put(UNREAD, if (unread) 1 else 0)
        cv.put(IS_PINNED, if (isPinned) 1 else 0)
        cv.put(HISTORY_FOR_NEW_USERS, if (historyForNewUsers) 1 else 0)
        cv.put(DELIVERY_OPTION, deliveryOption)
        cv.put(DELIVERY_OPTION_TIMER, deliveryOptionTimer)
        cv.put(FIRST_MESSAGE_ID, myFirstMessageId)
        cv.put(LAST_VISIBLE_MESSAGE_ID, lastVisibleMessageId)
        cv.put(SEND_LAST_SEEN_MESSAGE_ID, sendLastSeenMessageId)
        cv.put(LAST_READ_MESSAGE_ID, lastReadMessageId)
        cv.put(LAST_DELIVERED_MESSAGE_ID, lastDeliveredMessageId)
        cv.put(MY_LAST_READ_MESSAGE_ID, myLastReadMessageId)
        cv.put(MY_LAST_DELIVERED_MESSAGE_ID, myLastDeliveredMessageId)
        cv.put(BEFORE_GET_MESSAGE_ID, beforeGetMessageId)
        cv.put(AFTER_GET_MESSAGE_ID, afterGetMessageId)
        cv.put(UNREAD_COUNT, unReadCount)
        cv.put(MENTION_COUNT, mentionCount)
        return db.update(table, cv, "$ID = ?", arrayOf(id), ConflictAlgorithm.REPLACE)
    }

    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ID = ?", arrayOf(id))
    }

    fun getMember(accountId: String): ChannelMemberObject? = members.find { it.accountId == accountId }

    fun getPermissions(accountId: String): ArrayList<Int> {
        val permissions = arrayListOf<Int>()
        val member = members.find { it.accountId == accountId }
        member?.let { m ->
            val role = roles.find { it.name == m.role }
            role?.let { r -> permissions.addAll(r.permissions.toList()) }
        }
        return permissions
    }

    val initialMessageId: Long? get() {
        return lastVisibleMessageId
            ?: myLastReadMessageId
            ?: lastMessageId
            ?: lastMessage?.messageId
            ?: myLastDeliveredMessageId
    }

    val permissions: ArrayList<Int> get() {
        val permissions = arrayListOf<Int>()
        val myAccountId = NCPCore.getInstance().currentAccount?.accountId
        if (myAccountId != null) {
            val member = members.find { it.accountId == myAccountId }
            member?.let { m ->
                val role = roles.find { it.name == m.role }
                role?.let { r -> permissions.addAll(r.permissions.toList()) }
            }
        }
        return permissions
    }

    val isDirectMessage get() = channelType == "DM"
    val isSavedMessage get() = channelType == "Saved"
    val isBroadcast get() = channelType == "Broadcast"
    val isGroup get() = channelType == "Group"
    val isDmOrSaved get() = isDirectMessage || isSavedMessage
    val isNotifyEnabled get() = deliveryOption == PublicChannel.DeliveryOption.NORMAL

    val localFileUrl: String? get() {
        localFileId?.let { return getFile(NCPCore.getInstance()).getFileUrl(FileController.FileType.AVATARS, it) }
        return null
    }

    val localThumbUrl: String? get() {
        localThumbId?.let { return getFile(NCPCore.getInstance()).getFileUrl(FileController.FileType.AVATARS, it) }
        return null
    }

    fun getUnreadMessagesCount(): Int {
        return when (deliveryOption) {
            PublicChannel.DeliveryOption.NORMAL -> if (unReadCount > 0) unReadCount else if (mentionCount > 0) mentionCount else 0

            PublicChannel.DeliveryOption.SNOOZE -> {
                if (deliveryOptionTimer < System.currentTimeMillis()) {
                    if (unReadCount > 0) unReadCount else if (mentionCount > 0) mentionCount else 0
                } else if (mentionCount > 0) mentionCount else 0
            }

            else -> {
                if (mentionCount > 0) mentionCount else 0
            }
        }
    }

    fun generateNewMessageId(): Long {
        val nextId = if (lastMessageId != null) {
            lastMessageId!! + 1
        } else {
            1L
        }
        return nextId
    }

    suspend fun loadAvatar(thumb: Boolean): Flow<File?>? {
        return getChatKit(NCPCore.getInstance()).channel.loadAvatar(this, thumb)
    }

    fun channelCleared(firstMessageId: Long) {
        if (firstMessageId >= (lastMessageId ?: 0L)) {
            lastMessage = null
            lastMessageId = null
            lastDeliveredMessageId = null
            sendLastSeenMessageId = null
            beforeGetMessageId = null
            afterGetMessageId = null
            myFirstMessageId = firstMessageId
            unReadCount = 0
        }
    }

    companion object : DAO<ChannelObject, String> {
        const val ID = "id"
        const val CHANNEL_ID = "channelId"
        const val OWNER_ID = "ownerId"
        const val CHANNEL_TYPE = "channelType"
        const val TITLE = "title"
        const val TOPIC = "topic"
        const val PARENT_ID = "parentId"
        const val REMOTE_FILE_ID = "remoteFileId"
        const val LOCAL_FILE_ID = "localFileId"
        const val LOCAL_THUMB_ID = "localThumbId"
        const val LAST_MESSAGE_ID = "lastMessageId"
        const val PINNED_MESSAGE_ID = "pinnedMessageId"
        const val DRAFT = "draft"
        const val BACKGROUND = "background"
        const val SOUND = "sound"
        const val URL = "url"
        const val ACTIVE_CALL = "activeCall"
        const val VISIBILITY = "visibility"
        const val CREATED_AT = "createdAt"
        const val UPDATED_AT = "updatedAt"
        const val RECIPIENTS_COUNT = "recipientsCount"
        const val NSFW = "nsfw"
        const val IS_ACTIVE = "isActive"
        const val UNREAD = "unread"
        const val IS_PINNED = "isPinned"
        const val HISTORY_FOR_NEW_USERS = "historyForNewUsers"
        const val DELIVERY_OPTION = "deliveryOption"
        const val DELIVERY_OPTION_TIMER = "deliveryOptionTimer"
        const val FIRST_MESSAGE_ID = "firstMessageId"
        const val LAST_VISIBLE_MESSAGE_ID = "lastVisibleMessageId"
        const val SEND_LAST_SEEN_MESSAGE_ID = "sendLastSeenMessageId"
        const val LAST_READ_MESSAGE_ID = "lastReadMessageId"
        const val LAST_DELIVERED_MESSAGE_ID = "lastDeliveredMessageId"
        const val MY_LAST_READ_MESSAGE_ID = "myLastReadMessageId"
        const val MY_LAST_DELIVERED_MESSAGE_ID = "myLastDeliveredMessageId"
        const val BEFORE_GET_MESSAGE_ID = "beforeGetMessageId"
        const val AFTER_GET_MESSAGE_ID = "afterGetMessageId"
        const val UNREAD_COUNT = "unreadCount"
        const val MENTION_COUNT = "mentionCount"

        override var table: String = "channels"

        val allProperties: Array<KProperty1<ChannelObject, *>>
            get() = arrayOf(ChannelObject::owner, ChannelObject::members, ChannelObject::roles, ChannelObject::lastMessage)

        override fun createTable(): String =
            "CREATE TABLE IF NOT EXISTS $table (" +
                    "\"$ID\" TEXT PRIMARY KEY NOT NULL, " +
                    "\"$CHANNEL_ID\" TEXT, " +
                    "\"$OWNER_ID\" TEXT, " +
                    "\"$CHANNEL_TYPE\" TEXT NOT NULL DEFAULT 'Group', " +
                    "\"$TITLE\" TEXT, " +
                    "\"$TOPIC\" TEXT, " +
                    "\"$PARENT_ID\" TEXT, " +
                    "\"$REMOTE_FILE_ID\" TEXT, " +
                    "\"$LOCAL_FILE_ID\" TEXT, " +
                    "\"$LOCAL_THUMB_ID\" TEXT, " +
                    "\"$LAST_MESSAGE_ID\" INTEGER, " +
                    "\"$PINNED_MESSAGE_ID\" INTEGER, " +
                    "\"$DRAFT\" TEXT, " +
                    "\"$BACKGROUND\" TEXT, " +
                    "\"$SOUND\" TEXT, " +
                    "\"$URL\" TEXT, " +
                    "\"$ACTIVE_CALL\" TEXT, " +
                    "\"$VISIBILITY\" TEXT NOT NULL DEFAULT 'private', " +
                    "\"$CREATED_AT\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$UPDATED_AT\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$RECIPIENTS_COUNT\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$NSFW\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$IS_ACTIVE\" INTEGER NOT NULL DEFAULT 1, " +
                    "\"$UNREAD\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$IS_PINNED\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$HISTORY_FOR_NEW_USERS\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$DELIVERY_OPTION\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$DELIVERY_OPTION_TIMER\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$FIRST_MESSAGE_ID\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$LAST_VISIBLE_MESSAGE_ID\" INTEGER, " +
                    "\"$SEND_LAST_SEEN_MESSAGE_ID\" INTEGER, " +
                    "\"$LAST_READ_MESSAGE_ID\" INTEGER, " +
                    "\"$LAST_DELIVERED_MESSAGE_ID\" INTEGER, " +
                    "\"$MY_LAST_READ_MESSAGE_ID\" INTEGER, " +
                    "\"$MY_LAST_DELIVERED_MESSAGE_ID\" INTEGER, " +
                    "\"$BEFORE_GET_MESSAGE_ID\" INTEGER, " +
                    "\"$AFTER_GET_MESSAGE_ID\" INTEGER," +
                    "\"$UNREAD_COUNT\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$MENTION_COUNT\" INTEGER NOT NULL DEFAULT 0)"

        fun migrateChat(db: SQLiteDatabase) {
            try {
                val c = db.query("SELECT * FROM $table LIMIT 0", null)
                val columns = c.columnNames
                if (columns.indexOf(ACTIVE_CALL) == -1) {
                    db.exec("ALTER TABLE $table ADD COLUMN `$ACTIVE_CALL` TEXT DEFAULT NULL")
                }
                c.close()
            } catch (e: Exception) {
                Log.e("ChannelObject", "migrateChat: $e")
            }
        }

        override fun findAll(db: SQLiteDatabase): ArrayList<ChannelObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
            cursor.close()
            return arr
        }

        fun findAllByType(db: SQLiteDatabase, channelType: String): ArrayList<ChannelObject> {
            val cursor = db.query("SELECT * FROM $table WHERE $CHANNEL_TYPE = ?", arrayOf(channelType))
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
            cursor.close()
            return arr
        }

        fun findAllActive(db: SQLiteDatabase, limit: Int, offset: Int): List<ChannelObject> {
            val cursor = db.query(
                "SELECT * FROM $table " +
                        "WHERE $IS_ACTIVE = 1 " +
                        "ORDER BY $IS_PINNED DESC, $UPDATED_AT DESC " +
                        "LIMIT $limit OFFSET $offset", null
            )
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
            cursor.close()
            return arr
        }

        fun findAllActiveList(db: SQLiteDatabase, limit: Int, offset: Int): List<ChannelObject> {
            val cursor = db.query(
                "SELECT * FROM $table " +
                        "WHERE $IS_ACTIVE = 1 " +
                        "ORDER BY $IS_PINNED DESC, $UPDATED_AT DESC, $CREATED_AT DESC " +
                        "LIMIT $limit OFFSET $offset", null
            )
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) {
                val channel = unBox(db, cursor)
                channel.lastMessage = channel.findLastMessage(db)
                if (channel.isDirectMessage) {
                    channel.ownerId?.let { owner -> channel.owner = AccountObject.findBy(db, owner) }
                } else {
                    channel.lastMessage?.ownerId?.let { lastOwnerId ->
                        val lastMember = ChannelMemberObject.findByAccountId(db, lastOwnerId)
                        lastMember?.let { channel.members = listOf(it) }
                    }
                }
                arr.add(channel)
            }
            cursor.close()
            return arr
        }

        fun findUnreadChannels(db: SQLiteDatabase, accountIdIgnore: String, lastMessageTs: Long): ArrayList<ChannelObject> {
            val cursor = db.query(
                "SELECT * FROM $table c " +
                        "INNER JOIN ${MessageObject.table} m ON c.$ID = m.localChannelId " +
                        "WHERE c.$IS_ACTIVE = 1 AND c.$UNREAD_COUNT > 0 AND m.state != 2 AND m.ownerId != ? " +
                        "AND m.status = ${PublicMessage.MessageStatus.DELIVERED.ordinal} " +
                        "AND m.createdAt > $lastMessageTs " +
                        "GROUP BY c.$CHANNEL_ID " +
                        "ORDER BY $UPDATED_AT DESC", arrayOf(accountIdIgnore)
            )
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
            cursor.close()
            return arr
        }

        fun findUnreadChannels(db: SQLiteDatabase): ArrayList<ChannelObject> {
            val arr = ArrayList<ChannelObject>()
            val c = db.query("SELECT * FROM $table WHERE $IS_ACTIVE = 1 AND ($UNREAD_COUNT > 0 OR $MENTION_COUNT > 0)", null)
            while (c.moveToNext()) {
                val channel = unBox(db, c)
                when (channel.deliveryOption) {
                    PublicChannel.DeliveryOption.NORMAL -> {
                        if (channel.unReadCount > 0) arr.add(channel)
                        else if (channel.mentionCount > 0) arr.add(channel)
                    }

                    PublicChannel.DeliveryOption.SNOOZE -> {
                        if (channel.deliveryOptionTimer < System.currentTimeMillis()) {
                            if (channel.unReadCount > 0) arr.add(channel)
                            else if (channel.mentionCount > 0) arr.add(channel)
                        }
                    }

                    else -> {
                        if (channel.mentionCount > 0) arr.add(channel)
                    }
                }
            }
            c.close()
            return arr
        }

        fun findUnreadMessagesCount(db: SQLiteDatabase): Int {
            var ret = 0
            val c = db.query("SELECT * FROM $table WHERE $IS_ACTIVE = 1 AND ($UNREAD_COUNT > 0 OR $MENTION_COUNT > 0)", null)
            while (c.moveToNext()) {
                val channel = unBox(db, c)
                when (channel.deliveryOption) {
                    PublicChannel.DeliveryOption.NORMAL -> {
                        ret += channel.unReadCount
                    }

                    PublicChannel.DeliveryOption.SNOOZE -> {
                        if (channel.deliveryOptionTimer < System.currentTimeMillis()) {
                            if (channel.unReadCount > 0) ret += channel.unReadCount
                            else if (channel.mentionCount > 0) ret += channel.mentionCount
                        }
                    }

                    else -> {
                        if (channel.mentionCount > 0) ret += channel.mentionCount
                    }
                }
            }
            c.close()
            return ret
        }

        fun findNotCratedChannels(db: SQLiteDatabase): ArrayList<ChannelObject> {
            val cursor = db.query(
                "SELECT * FROM $table " +
                        "WHERE $IS_ACTIVE = 1 AND $CHANNEL_ID IS NULL AND $CHANNEL_TYPE in ('DM', 'Saved') " +
                        "ORDER BY $CREATED_AT", null
            )
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
            cursor.close()
            return arr
        }

        fun search(db: SQLiteDatabase, text: String, limit: Int): ArrayList<ChannelObject> {
            val cursor = db.query(
                "SELECT * FROM $table " +
                        "WHERE $IS_ACTIVE = 1 AND $CHANNEL_TYPE != 'DM' " +
                        "AND $TITLE LIKE ? LIMIT $limit", arrayOf("%$text%")
            )
            val arr = ArrayList<ChannelObject>()
            while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
            cursor.close()
            return arr
        }

        override fun findBy(db: SQLiteDatabase, id: String): ChannelObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor, *allProperties) else null }
        }

        fun findByOwnerId(db: SQLiteDatabase, accountId: String): ChannelObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $OWNER_ID = ?", arrayOf(accountId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor, *allProperties) else null }
        }

        fun findDM(db: SQLiteDatabase, ownerId: String): ChannelObject? {
            val cursor =
                db.query("SELECT * FROM $table WHERE $OWNER_ID = ? AND $CHANNEL_TYPE = 'DM'", arrayOf(ownerId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor, *allProperties) else null }
        }

        fun findByType(db: SQLiteDatabase, ownerId: String, channelType: String): ChannelObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $OWNER_ID = ? AND $CHANNEL_TYPE = ?", arrayOf(ownerId, channelType))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor, *allProperties) else null }
        }

        fun findByChannelId(db: SQLiteDatabase, channelId: String): ChannelObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $CHANNEL_ID = ?", arrayOf(channelId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor, *allProperties) else null }
        }

        fun deleteAll(db: SQLiteDatabase) = db.delete(table, null, null)

        override fun unBox(db: SQLiteDatabase, cursor: Cursor): ChannelObject {
            val channel = ChannelObject(cursor.getString(cursor.getColumnIndex(ID)))
            channel.channelId = cursor.getString(cursor.getColumnIndex(CHANNEL_ID))
            channel.ownerId = if (cursor.isNull(cursor.getColumnIndex(OWNER_ID))) null else cursor.getString(cursor.getColumnIndex(OWNER_ID))
            channel.channelType = cursor.getString(cursor.getColumnIndex(CHANNEL_TYPE))
            channel.title = if (cursor.isNull(cursor.getColumnIndex(TITLE))) null else cursor.getString(cursor.getColumnIndex(TITLE))
            channel.topic = if (cursor.isNull(cursor.getColumnIndex(TOPIC))) null else cursor.getString(cursor.getColumnIndex(TOPIC))
            channel.parentId = if (cursor.isNull(cursor.getColumnIndex(PARENT_ID))) null else cursor.getString(cursor.getColumnIndex(PARENT_ID))
            channel.remoteFileId = if (cursor.isNull(cursor.getColumnIndex(REMOTE_FILE_ID))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(REMOTE_FILE_ID))
            }
            channel.localFileId = if (cursor.isNull(cursor.getColumnIndex(LOCAL_FILE_ID))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(LOCAL_FILE_ID))
            }
            channel.localThumbId = if (cursor.isNull(cursor.getColumnIndex(LOCAL_THUMB_ID))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(LOCAL_THUMB_ID))
            }
            channel.lastMessageId = if (cursor.isNull(cursor.getColumnIndex(LAST_MESSAGE_ID))) {
                null
            } else cursor.getLong(cursor.getColumnIndex(LAST_MESSAGE_ID))
            channel.pinnedMessageId = if (cursor.isNull(cursor.getColumnIndex(PINNED_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(PINNED_MESSAGE_ID))
            }
            channel.draft = if (cursor.isNull(cursor.getColumnIndex(DRAFT))) null else cursor.getString(cursor.getColumnIndex(DRAFT))
            channel.background = if (cursor.isNull(cursor.getColumnIndex(BACKGROUND))) null else cursor.getString(cursor.getColumnIndex(BACKGROUND))
            channel.sound = if (cursor.isNull(cursor.getColumnIndex(SOUND))) null else cursor.getString(cursor.getColumnIndex(SOUND))
            channel.url = if (cursor.isNull(cursor.getColumnIndex(URL))) null else cursor.getString(cursor.getColumnIndex(URL))
            var activeCall: PublicChannel.ActiveCall? = null
            val activeCallValue = if (cursor.isNull(cursor.getColumnIndex(ACTIVE_CALL))) null else cursor.getString(cursor.getColumnIndex(ACTIVE_CALL))
            if (activeCallValue != null) {
                activeCall = jsonSerializer.fromJson<PublicChannel.ActiveCall>(activeCallValue, PublicChannel.ActiveCall::class.java)
            }
            channel.activeCall = activeCall
            channel.visibility = cursor.getString(cursor.getColumnIndex(VISIBILITY))
            channel.createdAt = cursor.getLong(cursor.getColumnIndex(CREATED_AT))
            channel.updatedAt = cursor.getLong(cursor.getColumnIndex(UPDATED_AT))
            channel.recipientsCount = cursor.getInt(cursor.getColumnIndex(RECIPIENTS_COUNT))
            channel.nsfw = cursor.getInt(cursor.getColumnIndex(NSFW)) == 1
            channel.isActive = cursor.getInt(cursor.getColumnIndex(IS_ACTIVE)) == 1
            channel.unread = cursor.getInt(cursor.getColumnIndex(UNREAD)) == 1
            channel.isPinned = cursor.getInt(cursor.getColumnIndex(IS_PINNED)) == 1
            channel.historyForNewUsers = cursor.getInt(cursor.getColumnIndex(HISTORY_FOR_NEW_USERS)) == 1
            channel.deliveryOption = cursor.getInt(cursor.getColumnIndex(DELIVERY_OPTION))
            channel.deliveryOptionTimer = cursor.getLong(cursor.getColumnIndex(DELIVERY_OPTION_TIMER))
            channel.myFirstMessageId = cursor.getLong(cursor.getColumnIndex(FIRST_MESSAGE_ID))
            channel.lastVisibleMessageId = if (cursor.isNull(cursor.getColumnIndex(LAST_VISIBLE_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(LAST_VISIBLE_MESSAGE_ID))
            }
            channel.sendLastSeenMessageId = if (cursor.isNull(cursor.getColumnIndex(SEND_LAST_SEEN_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(SEND_LAST_SEEN_MESSAGE_ID))
            }
            channel.lastReadMessageId = if (cursor.isNull(cursor.getColumnIndex(LAST_READ_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(LAST_READ_MESSAGE_ID))
            }
            channel.lastDeliveredMessageId = if (cursor.isNull(cursor.getColumnIndex(LAST_DELIVERED_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(LAST_DELIVERED_MESSAGE_ID))
            }
            channel.myLastReadMessageId = if (cursor.isNull(cursor.getColumnIndex(MY_LAST_READ_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(MY_LAST_READ_MESSAGE_ID))
            }
            channel.myLastDeliveredMessageId = if (cursor.isNull(cursor.getColumnIndex(MY_LAST_DELIVERED_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(MY_LAST_DELIVERED_MESSAGE_ID))
            }
            channel.beforeGetMessageId = if (cursor.isNull(cursor.getColumnIndex(BEFORE_GET_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(BEFORE_GET_MESSAGE_ID))
            }
            channel.afterGetMessageId = if (cursor.isNull(cursor.getColumnIndex(AFTER_GET_MESSAGE_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(AFTER_GET_MESSAGE_ID))
            }
            channel.unReadCount = cursor.getInt(cursor.getColumnIndex(UNREAD_COUNT))
            channel.mentionCount = cursor.getInt(cursor.getColumnIndex(MENTION_COUNT))
            return channel
        }

        // Reads the channel row and then loads each requested relation.
        fun unBox(db: SQLiteDatabase, cursor: Cursor, vararg properties: KProperty1<ChannelObject, *>): ChannelObject {
            val channel = unBox(db, cursor)
            properties.forEach { k ->
                when (k) {
                    ChannelObject::members -> {
                        channel.members = ChannelMemberObject.findAllBy(db, channel.id)
                        // The current account is always kept among the members.
                        NCPCore.getInstance().currentAccount?.accountId?.let { myAccountId ->
                            var myMember = channel.members.find { it.accountId == myAccountId }
                            if (myMember == null) {
                                myMember = ChannelMemberObject.findBy(db, myAccountId, channel.id)
                                myMember?.let { me ->
                                    val list = channel.members.toMutableList()
                                    list.add(me)
                                    channel.members = list
                                }
                            }
                        }
                    }

                    ChannelObject::roles -> {
                        channel.roles = ChannelRoleObject.findAllBy(db, channel.id)
                    }

                    ChannelObject::owner -> {
                        channel.ownerId?.let { owner ->
                            channel.owner = AccountObject.findBy(db, owner)
                        }
                    }

                    ChannelObject::lastMessage -> {
                        channel.lastMessage = channel.findLastMessage(db)
                    }
                }
            }
            return channel
        }

        private fun ChannelObject.findLastMessage(db: SQLiteDatabase): MessageObject? {
            if (lastMessageId != null) {
                MessageObject.findByLocalChannelId(db, id, lastMessageId!!)?.let { msg ->
                    if (isDirectMessage && (
                                msg.type == PublicMessage.MessageType.RECIPIENTS_CHANGE_ROLE
                                        || msg.type == PublicMessage.MessageType.ROLES_ADD
                                        || msg.type == PublicMessage.MessageType.ROLES_REMOVE
                                        || msg.type == PublicMessage.MessageType.ROLES_UPDATE
                                )
                    ) {
                        return MessageObject.findLastMessage(db, id)
                    }
                    return msg
                }
            }
            return null
        }
    }
}
