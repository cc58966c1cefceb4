/*
 * Maps a chat message to and from rows of the SQLite "messages" table, and works out from its type
 * and media the remote URLs, local file paths, MIME type and view kind that belong to it. insert
 * and update flatten the two enums to their ordinals and the nested structures (reply, media,
 * entities, reactions, link preview) to JSON text. The companion's unBox reverses this and then
 * computes fullText, which has no column of its own. The companion also holds the column names,
 * the schema and the queries, which filter on localChannelId or channelId, and several of which
 * skip rows whose state is 2. URLs and paths are rebuilt through NCPCore's file controller on
 * every read, so nothing about files is cached on the object.
 */
package nexus.chat.models

import android.content.ContentValues
import android.database.Cursor
import androidx.core.database.getStringOrNull
import com.bloomberg.selekt.android.ConflictAlgorithm
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.extentions.getMessageText
import nexus.chat.extentions.getSystemSender
import nexus.core.NCPCore
import nexus.core.getJsonSerializer
import nexus.core.controllers.FileController.FileType
import nexus.core.controllers.getFile
import nexus.core.db.DAO
import nexus.core.db.DBObject
import nexus.core.methods.Serializable
import nexus.core.methods.publicmethods.PublicMessage

/**
 * Mutable row object keyed by id, the TEXT primary key that insert, update, delete and findBy all
 * match on; every other field has a default, so a freshly built instance can be inserted as is.
 */
class MessageObject(var id: String) : DBObject {
    /**
     * Numeric id used for ordering in findLastMessage, findLastSeenMessage and findCalls, and as
     * the cut-off in deleteAll; 0 matches the column default.
     */
    var messageId: Long = 0
    /**
     * Nullable, unlike localChannelId; findAllNullChannelIds looks for rows where only
     * localChannelId is set, while readAllMessages, findCalls and the channelId form of deleteAll
     * match on this field.
     */
    var channelId: String? = null

    /**
     * Channel key used by most lookups (findAll, findAllByType, findLastMessage,
     * findLastSeenMessage, findByLocalChannelId).
     */
    var localChannelId: String = ""
    var ownerId: String = ""
    var type: Int = 0
    var state: Int = 0
    /**
     * Persisted as the enum ordinal, and the table default is UNSENT's ordinal, so reordering
     * MessageStatus changes the meaning of stored rows.
     */
    var status: PublicMessage.MessageStatus = PublicMessage.MessageStatus.UNSENT
    /**
     * Persisted as an ordinal like status, with NONE's ordinal as the column default.
     */
    var attachStatus: AttachStatus = AttachStatus.NONE
    var seenCount: Int = 0
    var createdAt: Long = 0
    var updatedAt: Long = 0
    var reacted: Boolean = false

    /**
     * The reply and the media, entities, reactions and link preview below are each stored as one
     * JSON text column and rebuilt by unBox with the shared JSON serializer.
     */
    var replyMessage: PublicMessage? = null
    var body: String? = null
    var mediaObject: PublicMessage.MessageMedia? = null
    var entities: Array<PublicMessage.Entity>? = null
    var reactions: Array<ReactionStruct>? = null
    var linkPreview: LinkPreview? = null

    /**
     * Local file ids are joined with a FileType folder by localUrl and localThumbUrl to form
     * absolute paths; null means those getters return null.
     */
    var localThumbId: String? = null
    var localFileId: String? = null

    var announce: String? = null
    /**
     * Not a table column: insert and update never write it, unBox fills it from getMessageText
     * after all other fields are set, and copy carries it over.
     */
    var fullText: String = ""

    /**
     * Compares with the current account's accountId; when there is no current account the right
     * side is null, and since ownerId is a non-null String the result is false.
     */
    fun isFromCurrentSender(): Boolean {
        return this.ownerId == NCPCore.getInstance().currentAccount?.accountId
    }

    /**
     * Thumbnail URL on the server, computed on each read; it passes true as the last argument to
     * getServerUrl where serverUrl passes false, and types other than IMAGE, VIDEO and GIF give
     * null.
     */
    val serverThumbUrl: String? get() =
        when (this.type) {
            // A null or empty fileId yields null rather than a URL built from an empty id.
            PublicMessage.MessageType.IMAGE ->
                this.mediaObject?.image?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.IMAGES, true) }
            PublicMessage.MessageType.VIDEO ->
                this.mediaObject?.video?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.VIDEOS, true) }
            // GIFs prefer an uploaded fileId; when it is null or empty the GIF's externalThumbUrl
            // is returned instead, which may itself be null.
            PublicMessage.MessageType.GIF ->
                this.mediaObject?.gif?.let { mediaObject ->
                    mediaObject.fileId?.takeIf { it.isNotEmpty() }?.let { id ->
                        getFile(NCPCore.getInstance()).getServerUrl(id, FileType.GIFS, true)
                    } ?: mediaObject.externalThumbUrl
                }
            else -> null
        }

    /**
     * Full-size server URL chosen by type, each type mapping to its own FileType folder; LOCATION,
     * STICKER and any other type give null.
     */
    val serverUrl: String? get() =
        when (this.type) {
            PublicMessage.MessageType.IMAGE ->
                this.mediaObject?.image?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.IMAGES, false) }
            PublicMessage.MessageType.VIDEO ->
                this.mediaObject?.video?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.VIDEOS, false) }
            PublicMessage.MessageType.AUDIO ->
                this.mediaObject?.audio?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.AUDIOS, false) }
            PublicMessage.MessageType.VOICE ->
                this.mediaObject?.voice?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.VOICES, false) }
            PublicMessage.MessageType.FILE ->
                this.mediaObject?.file?.fileId?.takeIf { it.isNotEmpty() }
                    ?.let { getFile(NCPCore.getInstance()).getServerUrl(it, FileType.DOCUMENTS, false) }
            // Fallback chain for GIFs: uploaded fileId first, then externalGifUrl, then
            // externalUrl; e.g. fileId "" with externalGifUrl null and externalUrl set returns
            // externalUrl.
            PublicMessage.MessageType.GIF ->
                this.mediaObject?.gif?.let { mediaObject ->
                    mediaObject.fileId?.takeIf { it.isNotEmpty() }?.let { id ->
                        getFile(NCPCore.getInstance()).getServerUrl(id, FileType.GIFS, false)
                    } ?: when {
                        mediaObject.externalGifUrl != null -> mediaObject.externalGifUrl
                        mediaObject.externalUrl != null -> mediaObject.externalUrl
                        else -> null
                    }
                }
            else -> null
        }

    /**
     * Absolute path of the downloaded file, built from localFileId and the folder for the message
     * type; null when localFileId is null or the type has no folder here.
     */
    val localUrl: String? get() =
        localFileId?.let { id ->
            when (this.type) {
                PublicMessage.MessageType.IMAGE ->
                    getFile(NCPCore.getInstance()).getFile(FileType.IMAGES, id).absolutePath
                PublicMessage.MessageType.VIDEO ->
                    getFile(NCPCore.getInstance()).getFile(FileType.VIDEOS, id).absolutePath
                PublicMessage.MessageType.AUDIO ->
                    getFile(NCPCore.getInstance()).getFile(FileType.AUDIOS, id).absolutePath
                PublicMessage.MessageType.VOICE ->
                    getFile(NCPCore.getInstance()).getFile(FileType.VOICES, id).absolutePath
                PublicMessage.MessageType.FILE ->
                    getFile(NCPCore.getInstance()).getFile(FileType.DOCUMENTS, id).absolutePath
                PublicMessage.MessageType.GIF ->
                    getFile(NCPCore.getInstance()).getFile(FileType.GIFS, id).absolutePath
                else -> null
            }
        }

    /**
     * Thumbnail paths do not always use the message type's own folder: VIDEO, GIF and LOCATION
     * thumbnails are under IMAGES, while AUDIO and FILE use their own folders; VOICE and other
     * types give null.
     */
    val localThumbUrl: String? get() =
        this.localThumbId?.let { id ->
            when (this.type) {
                PublicMessage.MessageType.IMAGE ->
                    getFile(NCPCore.getInstance()).getFile(FileType.IMAGES, id).absolutePath
                PublicMessage.MessageType.VIDEO ->
                    getFile(NCPCore.getInstance()).getFile(FileType.IMAGES, id).absolutePath
                PublicMessage.MessageType.AUDIO ->
                    getFile(NCPCore.getInstance()).getFile(FileType.AUDIOS, id).absolutePath
                PublicMessage.MessageType.FILE ->
                    getFile(NCPCore.getInstance()).getFile(FileType.DOCUMENTS, id).absolutePath
                PublicMessage.MessageType.GIF ->
                    getFile(NCPCore.getInstance()).getFile(FileType.IMAGES, id).absolutePath
                PublicMessage.MessageType.LOCATION ->
                    getFile(NCPCore.getInstance()).getFile(FileType.IMAGES, id).absolutePath
                else -> null
            }
        }

    /**
     * True for both UNSENT and ERROR, so a failed message counts as not sent just like one that is
     * still pending.
     */
    fun isNotSent(): Boolean {
        return this.status == PublicMessage.MessageStatus.UNSENT ||
                this.status == PublicMessage.MessageStatus.ERROR
    }

    /**
     * Unlike getMimeType, which returns null for unlisted types, this falls back to DOCUMENTS for
     * every type not matched, so callers always get a folder.
     */
    fun getFileType() =
        when (this.type) {
            PublicMessage.MessageType.IMAGE -> FileType.IMAGES
            PublicMessage.MessageType.VIDEO -> FileType.VIDEOS
            PublicMessage.MessageType.AUDIO -> FileType.AUDIOS
            PublicMessage.MessageType.VOICE -> FileType.VOICES
            PublicMessage.MessageType.FILE -> FileType.DOCUMENTS
            PublicMessage.MessageType.GIF -> FileType.GIFS
            else -> FileType.DOCUMENTS
        }

    /**
     * Reads the MIME type from the media part that matches the type; null if the type is unlisted,
     * the media is missing or it has no MIME type.
     */
    fun getMimeType(): String? =
        when (this.type) {
            PublicMessage.MessageType.IMAGE -> this.mediaObject?.image?.mimeType
            PublicMessage.MessageType.VIDEO -> this.mediaObject?.video?.mimeType
            PublicMessage.MessageType.AUDIO -> this.mediaObject?.audio?.mimeType
            PublicMessage.MessageType.VOICE -> this.mediaObject?.voice?.mimeType
            PublicMessage.MessageType.FILE -> this.mediaObject?.file?.mimeType
            PublicMessage.MessageType.GIF -> this.mediaObject?.gif?.mimeType
            else -> null
        }

    // These service types are not shown in direct messages
    val showForDm: Boolean get() {
        // Lists the same four types that getMessageView maps to EMPTY for direct messages, so the
        // two must be edited together.
        return when(this.type) {
            PublicMessage.MessageType.RECIPIENTS_CHANGE_ROLE,
            PublicMessage.MessageType.ROLES_ADD,
            PublicMessage.MessageType.ROLES_UPDATE,
            PublicMessage.MessageType.ROLES_REMOVE -> false
            else -> true
        }
    }

    /**
     * Only IMAGE, VIDEO and GIF count; AUDIO, VOICE and FILE have media but are excluded.
     */
    fun isMedia(): Boolean {
        return this.type == PublicMessage.MessageType.IMAGE || this.type == PublicMessage.MessageType.VIDEO || this.type == PublicMessage.MessageType.GIF
    }

    /**
     * The first two checks run before the type is looked at: a deleted message or one owned by the
     * system sender is ACTION whatever its type, e.g. a deleted IMAGE gives ACTION rather than
     * MESSAGE.
     */
    fun getMessageView(isDirectMessage: Boolean): MessageView =
        when {
            state == PublicMessage.MessageState.DELETED -> MessageView.ACTION
            ownerId == getSystemSender() -> MessageView.ACTION
            else -> when (this.type) {
                PublicMessage.MessageType.NONE,
                PublicMessage.MessageType.RECIPIENTS_ADD,
                PublicMessage.MessageType.RECIPIENTS_REMOVE,
                PublicMessage.MessageType.CHANNEL_TITLE_CHANGE,
                PublicMessage.MessageType.CHANNEL_ICON_CHANGE,
                PublicMessage.MessageType.CHANNEL_PINNED_MESSAGE,
                PublicMessage.MessageType.RECIPIENTS_BLACKLISTED,
                PublicMessage.MessageType.RECIPIENTS_WHITELISTED,
                PublicMessage.MessageType.CHANNEL_CHANGE_DESCRIPTION,
                PublicMessage.MessageType.SYSTEM -> MessageView.ACTION
                // Role changes give EMPTY in a direct message and ACTION elsewhere, matching the
                // showForDm list.
                PublicMessage.MessageType.ROLES_ADD,
                PublicMessage.MessageType.ROLES_REMOVE,
                PublicMessage.MessageType.ROLES_UPDATE,
                PublicMessage.MessageType.RECIPIENTS_CHANGE_ROLE -> if (isDirectMessage) MessageView.EMPTY else MessageView.ACTION
                // The same type gives a normal MESSAGE view in a direct message but an ACTION view
                // in other channels.
                PublicMessage.MessageType.CALL -> if (isDirectMessage) MessageView.MESSAGE else MessageView.ACTION
                PublicMessage.MessageType.PAYMENT -> MessageView.PAYMENT
                PublicMessage.MessageType.STICKER -> MessageView.STICKER
                PublicMessage.MessageType.GIF -> MessageView.GIF
                else -> MessageView.MESSAGE
            }
        }

    /**
     * Result of getMessageView; it is not stored in the table.
     */
    enum class MessageView {
        ACTION,
        MESSAGE,
        EMPTY,
        PAYMENT,
        STICKER,
        GIF
    }

    /**
     * Stored by ordinal in ATTACH_STATUS, so new constants must be appended to keep existing rows
     * readable.
     */
    enum class AttachStatus {
        NONE,
        PROCESSING,
        SUCCESS,
        FAILED
    }

    /**
     * Stored whole as JSON in the LINK_PREVIEW column and read back by unBox into this class.
     */
    @Serializable
    data class LinkPreview(
        var url: String,
        var title: String,
        var desc: String? = null,
        var imageUrl: String? = null,
        var thumbUrl: String? = null
    )

    /**
     * Writes every persisted field; with REPLACE, a row already holding the same id is replaced
     * instead of failing, and the call returns the new row id.
     */
    override fun insert(db: SQLiteDatabase): Long {
        val values = ContentValues()
        values.put(ID, this.id)
        values.put(MESSAGE_ID, this.messageId)
        values.put(CHANNEL_ID, this.channelId)
        values.put(LOCAL_CHANNEL_ID, this.localChannelId)
        values.put(OWNER_ID, this.ownerId)
        values.put(TYPE, this.type)
        values.put(STATE, this.state)
        values.put(STATUS, this.status.ordinal)
        values.put(ATTACH_STATUS, this.attachStatus.ordinal)
        values.put(SEEN_COUNT, this.seenCount)
        values.put(CREATED_AT, this.createdAt)
        values.put(UPDATED_AT, this.updatedAt)
        /**
         * SQLite has no boolean type, so reacted is stored as 1 or 0 and unBox reads only 1 as
         * true.
         */
        values.put(REACTED, if (this.reacted) 1 else 0)
        values.put(BODY, this.body)
        values.put(LOCAL_THUMB_ID, this.localThumbId)
        values.put(LOCAL_FILE_ID, this.localFileId)
        values.put(ANNOUNCE, this.announce)
        /**
         * also runs its block even when the value is null, so these JSON columns are always
         * written with whatever the serializer returns for the current value.
         */
        this.replyMessage.also { values.put(REPLY_MESSAGE, getJsonSerializer().toJson(it)) }
        this.entities.also { values.put(ENTITIES, getJsonSerializer().toJson(it)) }
        this.mediaObject.also { values.put(MEDIA, getJsonSerializer().toJson(it)) }
        this.reactions.also { values.put(REACTIONS, getJsonSerializer().toJson(it)) }
        this.linkPreview.also { values.put(LINK_PREVIEW, getJsonSerializer().toJson(it)) }
        return db.insert(table, values, ConflictAlgorithm.REPLACE)
    }

    /**
     * Rewrites every persisted column of the row with this id and returns the number of rows
     * changed; if no such row exists nothing is inserted and 0 is returned.
     */
    override fun update(db: SQLiteDatabase): Int {
        val values = ContentValues()
        values.put(ID, this.id)
        values.put(MESSAGE_ID, this.messageId)
        values.put(CHANNEL_ID, this.channelId)
        values.put(LOCAL_CHANNEL_ID, this.localChannelId)
        values.put(OWNER_ID, this.ownerId)
        values.put(TYPE, this.type)
        values.put(STATE, this.state)
        values.put(STATUS, this.status.ordinal)
        values.put(ATTACH_STATUS, this.attachStatus.ordinal)
        values.put(SEEN_COUNT, this.seenCount)
        values.put(CREATED_AT, this.createdAt)
        values.put(UPDATED_AT, this.updatedAt)
        values.put(REACTED, if (this.reacted) 1 else 0)
        values.put(BODY, this.body)
        values.put(LOCAL_THUMB_ID, this.localThumbId)
        values.put(LOCAL_FILE_ID, this.localFileId)
        values.put(ANNOUNCE, this.announce)
        this.replyMessage.also { values.put(REPLY_MESSAGE, getJsonSerializer().toJson(it)) }
        this.entities.also { values.put(ENTITIES, getJsonSerializer().toJson(it)) }
        this.mediaObject.also { values.put(MEDIA, getJsonSerializer().toJson(it)) }
        this.reactions.also { values.put(REACTIONS, getJsonSerializer().toJson(it)) }
        this.linkPreview.also { values.put(LINK_PREVIEW, getJsonSerializer().toJson(it)) }
        return db.update(
            table,
            values,
            "$ID = ?",
            arrayOf(this.id),
            ConflictAlgorithm.REPLACE
        )
    }

    /**
     * Removes the row by primary key; returns 0 when no row has this id.
     */
    override fun delete(db: SQLiteDatabase): Int {
        return db.delete(table, "$ID = ?", arrayOf(this.id))
    }

    /**
     * Field-by-field copy, including fullText, which insert skips.
     */
    fun copy(): MessageObject {
        val copy = MessageObject(id)
        copy.messageId = this.messageId
        copy.channelId = this.channelId
        copy.localChannelId = this.localChannelId
        copy.ownerId = this.ownerId
        copy.type = this.type
        copy.state = this.state
        copy.status = this.status
        copy.attachStatus = this.attachStatus
        copy.seenCount = this.seenCount
        copy.createdAt = this.createdAt
        copy.updatedAt = this.updatedAt
        copy.reacted = this.reacted
        // Object and array fields are assigned by reference, so the copy shares replyMessage,
        // mediaObject, entities, reactions and linkPreview with the original; mutating them
        // affects both.
        copy.replyMessage = this.replyMessage
        copy.body = this.body
        copy.mediaObject = this.mediaObject
        copy.entities = this.entities
        copy.reactions = this.reactions
        copy.linkPreview = this.linkPreview
        copy.localThumbId = this.localThumbId
        copy.localFileId = this.localFileId
        copy.announce = this.announce
        copy.fullText = this.fullText
        return copy
    }

    /**
     * The companion acts as the DAO: it owns the column names, schema and queries, and unBox is
     * the single place rows become objects.
     */
    companion object : DAO<MessageObject, String> {
        /**
         * Every query, insert, update and delete here uses this name.
         */
        override var table = "messages"
        const val ID = "id"
        const val MESSAGE_ID = "messageId"
        const val CHANNEL_ID = "channelId"
        const val LOCAL_CHANNEL_ID = "localChannelId"
        const val OWNER_ID = "ownerId"
        const val TYPE = "type"
        const val STATE = "state"
        const val STATUS = "status"
        const val ATTACH_STATUS = "attachStatus"
        const val SEEN_COUNT = "seenCount"
        const val CREATED_AT = "createdAt"
        const val UPDATED_AT = "updatedAt"
        const val REACTED = "reacted"
        const val REPLY_MESSAGE = "replyMessage"
        const val BODY = "body"
        const val MEDIA = "media"
        const val ENTITIES = "entities"
        const val REACTIONS = "reactions"
        const val LINK_PREVIEW = "linkPreview"
        const val LOCAL_THUMB_ID = "localThumbId"
        const val LOCAL_FILE_ID = "localFileId"
        const val ANNOUNCE = "announce"

        /**
         * Defaults for status and attachStatus are taken from enum ordinals; because of IF NOT
         * EXISTS, adding a column here does not change a table that already exists.
         */
        override fun createTable(): String {
            return "CREATE TABLE IF NOT EXISTS $table (" +
                    "\"$ID\" TEXT PRIMARY KEY NOT NULL, " +
                    "\"$MESSAGE_ID\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$CHANNEL_ID\" TEXT, " +
                    "\"$LOCAL_CHANNEL_ID\" TEXT NOT NULL DEFAULT '', " +
                    "\"$OWNER_ID\" TEXT NOT NULL DEFAULT '', " +
                    "\"$TYPE\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$STATE\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$STATUS\" INTEGER NOT NULL DEFAULT ${PublicMessage.MessageStatus.UNSENT.ordinal}, " +
                    "\"$ATTACH_STATUS\" INTEGER NOT NULL DEFAULT ${AttachStatus.NONE.ordinal}, " +
                    "\"$SEEN_COUNT\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$CREATED_AT\" REAL NOT NULL DEFAULT 0.0, " +
                    "\"$UPDATED_AT\" REAL NOT NULL DEFAULT 0.0, " +
                    "\"$REACTED\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"$REPLY_MESSAGE\" TEXT, " +
                    "\"$BODY\" TEXT, " +
                    "\"$MEDIA\" TEXT, " +
                    "\"$ENTITIES\" TEXT, " +
                    "\"$REACTIONS\" TEXT, " +
                    "\"$LINK_PREVIEW\" TEXT, " +
                    "\"$LOCAL_THUMB_ID\" TEXT, " +
                    "\"$LOCAL_FILE_ID\" TEXT," +
                    "\"$ANNOUNCE\" TEXT)"
        }

        /**
         * Loads every row in the table with no ordering; the cursor is closed by use even if unBox
         * throws.
         */
        override fun findAll(db: SQLiteDatabase): ArrayList<MessageObject> {
            val cursor = db.query("SELECT * FROM $table", null)
            val results = ArrayList<MessageObject>()
            cursor.use { while (cursor.moveToNext()) {
                results.add(unBox(db, cursor))
            } }
            return results
        }

        fun findAllNullChannelIds(db: SQLiteDatabase, localChannelId: String): ArrayList<MessageObject> {
            // The local channel id is bound as a parameter; only rows with a NULL channelId are
            // returned.
            val cursor = db.query("SELECT * FROM $table WHERE $LOCAL_CHANNEL_ID = ? AND $CHANNEL_ID IS NULL", arrayOf(localChannelId))
            val results = ArrayList<MessageObject>()
            cursor.use { while (cursor.moveToNext()) {
                results.add(unBox(db, cursor))
            } }
            return results
        }

        fun findAllByType(db: SQLiteDatabase, localChannelId: String, types: Array<Int>, limit: Int): ArrayList<MessageObject> {
            // The type list and limit are written into the SQL text while the channel id is bound;
            // e.g. types [1, 3] and limit 20 give "type in (1,3) LIMIT 20"; rows with state 2 are
            // skipped and no ORDER BY is given.
            val cursor = db.query("SELECT * FROM $table " +
                    "WHERE $LOCAL_CHANNEL_ID = ? " +
                    "AND $STATE != 2 " +
                    "AND $TYPE in (${types.joinToString(",")}) " +
                    "LIMIT $limit", arrayOf(localChannelId))
            val results = ArrayList<MessageObject>()
            cursor.use { while (cursor.moveToNext()) {
                results.add(unBox(db, cursor))
            } }
            return results
        }

        fun findLastMessage(db: SQLiteDatabase, localChannelId: String): MessageObject? {
            // Newest by messageId among rows whose type is not one of the four listed codes and
            // whose state is not 2; null when nothing matches.
            val cursor = db.query("SELECT * FROM $table " +
                    "WHERE $LOCAL_CHANNEL_ID = ? " +
                    "AND $TYPE NOT IN (110, 100, 101, 102) " +
                    "AND $STATE != 2 " +
                    "ORDER BY $MESSAGE_ID DESC LIMIT 1", arrayOf(localChannelId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        /**
         * Newest message by messageId in the channel whose status is SEEN and whose owner is not
         * accountIdIgnore; the == in the SQL is SQLite's equality, same as =.
         */
        fun findLastSeenMessage(db: SQLiteDatabase, localChannelId: String, accountIdIgnore: String): MessageObject? {
            val cursor = db.query("SELECT * FROM $table " +
                    "WHERE $LOCAL_CHANNEL_ID == ? " +
                    "AND $OWNER_ID != ? " +
                    "AND $STATUS = ${PublicMessage.MessageStatus.SEEN.ordinal} " +
                    "ORDER BY $MESSAGE_ID DESC LIMIT 1", arrayOf(localChannelId, accountIdIgnore))
            return cursor.use { if (cursor.moveToFirst())
                unBox(db, cursor)
            else
                null }
        }

        /**
         * Orders by createdAt, so with sortAsc true and limit 50 the oldest 50 rows come back, and
         * with sortAsc false the newest 50, newest first.
         */
        fun findAll(
            db: SQLiteDatabase,
            localChannelId: String,
            limit: Int,
            sortAsc: Boolean = true
        ): ArrayList<MessageObject> {
            val cursor = db.query("SELECT * FROM $table " +
                    "WHERE $LOCAL_CHANNEL_ID = ? " +
                    "ORDER BY $CREATED_AT ${if (sortAsc) "ASC" else "DESC"} LIMIT $limit", arrayOf(localChannelId))
            val results = ArrayList<MessageObject>()
            cursor.use { while (cursor.moveToNext()) {
                results.add(unBox(db, cursor))
            } }
            return results
        }

        /**
         * id is the primary key, so at most one row matches; null when none.
         */
        override fun findBy(db: SQLiteDatabase, id: String): MessageObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $ID = ?", arrayOf(id))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByChannelId(db: SQLiteDatabase, channelId: String, messageId: Long): MessageObject? {
            // messageId is a Long written into the SQL text, while channelId is bound; the first
            // matching row is returned.
            val cursor = db.query("SELECT * FROM $table WHERE $MESSAGE_ID = $messageId AND $CHANNEL_ID = ?", arrayOf(channelId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        fun findByLocalChannelId(db: SQLiteDatabase, localChannelId: String, messageId: Long): MessageObject? {
            val cursor = db.query("SELECT * FROM $table WHERE $MESSAGE_ID = $messageId AND $LOCAL_CHANNEL_ID = ?", arrayOf(localChannelId))
            return cursor.use { if (cursor.moveToFirst()) unBox(db, cursor) else null }
        }

        /**
         * Rows of type code 200 in the channel, skipping state 2, ordered by messageId; a null
         * limit leaves the LIMIT clause out and returns all of them.
         */
        fun findCalls(
            db: SQLiteDatabase,
            channelId: String,
            sortAsc: Boolean,
            limit: Int? = null
        ): ArrayList<MessageObject> {
            val cursor = db.query("SELECT * FROM $table " +
                    "WHERE $CHANNEL_ID = ? " +
                    "AND $TYPE = 200 " +
                    "AND $STATE != 2 " +
                    "ORDER BY $MESSAGE_ID ${if (sortAsc) "ASC" else "DESC"} ${if (limit != null) " LIMIT $limit" else ""}", arrayOf(channelId))
            val results = ArrayList<MessageObject>()
            cursor.use { while (cursor.moveToNext()) {
                results.add(unBox(db, cursor))
            } }
            return results
        }

        /**
         * Counts type-200 rows in the channel with state other than 2; with missed set, the count
         * is narrowed by a text match on the stored media JSON.
         */
        fun findCallsCount(db: SQLiteDatabase, channelId: String, missed: Boolean): Int {
            val cursor =
                if (missed) {
                    // The Double 0.0 is interpolated, so the pattern becomes '%"callTime":0.0%',
                    // which only matches when the serialized media contains that exact text.
                    val missedLike = "\"callTime\":${0.0}"
                    db.query("SELECT $MESSAGE_ID FROM $table " +
                            "WHERE $CHANNEL_ID = ? " +
                            "AND $TYPE = 200 " +
                            "AND $MEDIA LIKE '%$missedLike%' " +
                            "AND $STATE != 2", arrayOf(channelId))
                }
                else {
                    db.query("SELECT $MESSAGE_ID FROM $table " +
                            "WHERE $CHANNEL_ID = ? " +
                            "AND $TYPE = 200 " +
                            "AND $STATE != 2", arrayOf(channelId))
                }
            // Only messageId is selected, and the result is the cursor's row count.
            return cursor.use { cursor.count }
        }

        /**
         * Builds a MessageObject from the cursor's current row; callers position the cursor first
         * and close it afterwards.
         */
        override fun unBox(db: SQLiteDatabase, cursor: Cursor): MessageObject {
            val msg = MessageObject(cursor.getString(cursor.getColumnIndex(ID)))
            msg.messageId = cursor.getLong(cursor.getColumnIndex(MESSAGE_ID))
            msg.channelId = cursor.getStringOrNull(cursor.getColumnIndex(CHANNEL_ID))
            msg.localChannelId = cursor.getString(cursor.getColumnIndex(LOCAL_CHANNEL_ID))
            msg.ownerId = cursor.getString(cursor.getColumnIndex(OWNER_ID))
            msg.type = cursor.getInt(cursor.getColumnIndex(TYPE))
            msg.state = cursor.getInt(cursor.getColumnIndex(STATE))
            // Enums are rebuilt by indexing values() with the stored ordinal; an ordinal outside
            // the enum's range throws ArrayIndexOutOfBoundsException.
            msg.status = PublicMessage.MessageStatus.values().get(cursor.getInt(cursor.getColumnIndex(STATUS)))
            msg.attachStatus = AttachStatus.values().get(cursor.getInt(cursor.getColumnIndex(ATTACH_STATUS)))
            msg.seenCount = cursor.getInt(cursor.getColumnIndex(SEEN_COUNT))
            msg.createdAt = cursor.getLong(cursor.getColumnIndex(CREATED_AT))
            msg.updatedAt = cursor.getLong(cursor.getColumnIndex(UPDATED_AT))
            // Only the value 1 maps to true, matching the 1/0 written by insert and update.
            msg.reacted = cursor.getInt(cursor.getColumnIndex(REACTED)) == 1
            msg.body = cursor.getStringOrNull(cursor.getColumnIndex(BODY))
            msg.localThumbId = cursor.getStringOrNull(cursor.getColumnIndex(LOCAL_THUMB_ID))
            msg.localFileId = cursor.getStringOrNull(cursor.getColumnIndex(LOCAL_FILE_ID))
            msg.announce = cursor.getStringOrNull(cursor.getColumnIndex(ANNOUNCE))
            // A NULL column leaves the field null; otherwise the JSON is parsed into the class
            // given to fromJson.
            msg.replyMessage = cursor.getStringOrNull(cursor.getColumnIndex(REPLY_MESSAGE))?.let { json -> getJsonSerializer().fromJson(json, PublicMessage::class.java) }
            msg.mediaObject = cursor.getStringOrNull(cursor.getColumnIndex(MEDIA))?.let { json -> getJsonSerializer().fromJson(json, PublicMessage.MessageMedia::class.java) }
            msg.entities = cursor.getStringOrNull(cursor.getColumnIndex(ENTITIES))?.let { json -> getJsonSerializer().fromJson(json, Array<PublicMessage.Entity>::class.java) }
            msg.reactions = cursor.getStringOrNull(cursor.getColumnIndex(REACTIONS))?.let { json -> getJsonSerializer().fromJson(json, Array<ReactionStruct>::class.java) }
            msg.linkPreview = cursor.getStringOrNull(cursor.getColumnIndex(LINK_PREVIEW))?.let { json -> getJsonSerializer().fromJson(json, LinkPreview::class.java) }
            // Runs last so that getMessageText receives a fully populated message along with the
            // database handle.
            msg.fullText = getMessageText(db, msg)
            return msg
        }

        /**
         * Deletes rows of a channel; with lessThenId 50 the clause becomes "channelId = ? AND
         * messageId <= 50", so the bound is inclusive, and with null the whole channel is cleared.
         */
        fun deleteAll(db: SQLiteDatabase, channelId: String, lessThenId: Long? = null): Int {
            return db.delete(table, "$CHANNEL_ID = ?${lessThenId?.let { " AND $MESSAGE_ID <= $it" } ?: ""}", arrayOf(channelId))
        }

        /**
         * A null where clause deletes every row in the table.
         */
        fun deleteAll(db: SQLiteDatabase): Int {
            return db.delete(table, null, null)
        }

        /**
         * Sets status to SEEN's ordinal on every row with this channelId, whatever its current
         * status or owner, and returns the number of rows updated.
         */
        fun readAllMessages(db: SQLiteDatabase, channelId: String): Int {
            val cv = ContentValues()
            cv.put(STATUS, PublicMessage.MessageStatus.SEEN.ordinal)
            return db.update(table, cv, "$CHANNEL_ID = ?", arrayOf(channelId), ConflictAlgorithm.REPLACE)
        }
    }
}
