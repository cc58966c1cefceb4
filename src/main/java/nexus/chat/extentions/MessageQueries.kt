package nexus.chat.extentions

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.methods.publicmethods.PublicMessage.MessageType

/**
 * Owner id of the messages the server itself writes into a channel.
 */
fun MessageObject.Companion.getSystemSender(): String = "system"

/**
 * Messages of the account still waiting to be sent, oldest first. A message whose attachment has
 * not been uploaded yet waits until the upload has set it to SUCCESS.
 */
fun MessageObject.Companion.findUnsentMessages(db: SQLiteDatabase, accountId: String): ArrayList<MessageObject> {
    val cursor = db.query("SELECT * FROM $table WHERE $OWNER_ID = ? AND $STATUS = ? AND $ATTACH_STATUS = ? ORDER BY $CREATED_AT",
        arrayOf(accountId, PublicMessage.MessageStatus.UNSENT.ordinal, MessageObject.AttachStatus.SUCCESS.ordinal))
    val results = ArrayList<MessageObject>()
    while (cursor.moveToNext()) results.add(unBox(db, cursor))
    cursor.close()
    return results
}

/**
 * Direct messages hide the service types that getShowForDm hides; other channels show them, so any
 * message that is not deleted can be their last one.
 */
fun MessageObject.Companion.findLastMessage(db: SQLiteDatabase, localChannelId: String, channelType: String?): MessageObject? {
    if (channelType == "DM") return findLastMessage(db, localChannelId)
    val cursor = db.query("SELECT * FROM $table WHERE $LOCAL_CHANNEL_ID = ? AND $STATE != 2 ORDER BY $MESSAGE_ID DESC LIMIT 1", arrayOf(localChannelId))
    val result = if (cursor.moveToFirst()) unBox(db, cursor) else null
    cursor.close()
    return result
}

/**
 * At most limit messages of the channel next to fromId (not fromId itself), going back to toId or
 * on to toId; an open toId means no bound. Older messages come newest first, the order the message
 * list keeps; newer ones come by id as ascending asks.
 */
fun MessageObject.Companion.findRange(db: SQLiteDatabase, channelId: String, fromId: Long, toId: Long?, before: Boolean, limit: Int, ascending: Boolean): List<MessageObject> {
    val cursor = if (before)
        db.query("SELECT * FROM $table WHERE $CHANNEL_ID = ? AND $MESSAGE_ID < ? AND $MESSAGE_ID >= ? ORDER BY $MESSAGE_ID DESC LIMIT ?",
            arrayOf(channelId, fromId, toId ?: 0L, limit))
    else
        db.query("SELECT * FROM $table WHERE $CHANNEL_ID = ? AND $MESSAGE_ID > ? AND $MESSAGE_ID <= ? ORDER BY $MESSAGE_ID LIMIT ?",
            arrayOf(channelId, fromId, toId ?: Long.MAX_VALUE, limit))
    val results = ArrayList<MessageObject>()
    while (cursor.moveToNext()) results.add(unBox(db, cursor))
    cursor.close()
    return if (before || ascending) results else results.reversed()
}

/**
 * Channels holding call messages, the one with the latest call first; missed keeps only the calls
 * never answered (callTime 0.0, as findCallsCount counts them).
 */
private fun ChannelObject.Companion.findCallChannels(db: SQLiteDatabase, missed: Boolean, limit: Int, offset: Int): ArrayList<ChannelObject> {
    val m = MessageObject
    val cursor = db.query("SELECT c.* FROM $table c INNER JOIN ${m.table} m ON c.$ID = m.${m.LOCAL_CHANNEL_ID} " +
            "WHERE m.${m.TYPE} = ${MessageType.CALL} AND m.${m.STATE} != 2 AND m.${m.MEDIA} LIKE ? " +
            "GROUP BY c.$ID ORDER BY MAX(m.${m.CREATED_AT}) DESC LIMIT ? OFFSET ?",
        arrayOf(if (missed) "%\"callTime\":${0.0}%" else "%", limit, offset))
    val arr = ArrayList<ChannelObject>()
    while (cursor.moveToNext()) arr.add(unBox(db, cursor, *allProperties))
    cursor.close()
    return arr
}

fun ChannelObject.Companion.findAllCalls(db: SQLiteDatabase, limit: Int, offset: Int) = findCallChannels(db, false, limit, offset)

fun ChannelObject.Companion.findMissedCalls(db: SQLiteDatabase, limit: Int, offset: Int) = findCallChannels(db, true, limit, offset)

/**
 * The text a message stands for in lists and notifications: its body, or for media, service and
 * call messages the words of the action in the current language.
 */
fun MessageObject.Companion.getMessageText(db: SQLiteDatabase, msg: MessageObject): String {
    val s = Strings::getString
    val media = msg.mediaObject
    // Channels and groups word their actions differently.
    val cursor = db.query("SELECT ${ChannelObject.CHANNEL_TYPE} FROM ${ChannelObject.table} WHERE ${ChannelObject.ID} = ?", arrayOf(msg.localChannelId))
    val isChannel = cursor.moveToFirst() && cursor.getString(0) == "Broadcast"
    cursor.close()
    fun kind(group: String, channel: String) = s(if (isChannel) channel else group)
    val me = NCPCore.instance.currentAccount?.accountId
    if (msg.state == PublicMessage.MessageState.DELETED) return s("action_msg_deleted")
    return when (msg.type) {
        MessageType.IMAGE -> msg.body?.takeIf { it.isNotEmpty() } ?: s("photo")
        MessageType.VIDEO -> msg.body?.takeIf { it.isNotEmpty() } ?: s("video")
        MessageType.AUDIO -> s("audio")
        MessageType.VOICE -> s("voice")
        MessageType.LOCATION -> s("location")
        MessageType.CONTACT -> media?.contact?.getFullName()?.trim()?.takeIf { it.isNotEmpty() } ?: s("contact")
        MessageType.STICKER -> s("sticker")
        MessageType.FILE -> media?.file?.fileName ?: s("file")
        MessageType.GIF -> msg.body?.takeIf { it.isNotEmpty() } ?: s("gif")
        MessageType.ROLES_ADD -> s("action_create_role")
        MessageType.ROLES_REMOVE -> s("action_remove_role")
        MessageType.ROLES_UPDATE -> s("action_change_role")
        // An account adding itself joined; anyone else was added.
        MessageType.RECIPIENTS_ADD ->
            if (media?.channel?.recipientsAdd?.all { it.accountID == msg.ownerId } == true) kind("action_join_group", "action_join_channel")
            else s("action_user_added")
        MessageType.RECIPIENTS_REMOVE ->
            if (media?.channel?.recipientsRemove?.all { it == msg.ownerId } == true) kind("action_left_group", "action_left_channel")
            else s("action_user_removed")
        MessageType.CHANNEL_TITLE_CHANGE -> kind("action_group_title", "action_channel_title")
        MessageType.CHANNEL_ICON_CHANGE ->
            if (media?.channel?.icon.isNullOrEmpty()) kind("action_remove_group_image", "action_remove_channel_image")
            else kind("action_group_image", "action_channel_image")
        MessageType.CHANNEL_PINNED_MESSAGE -> if (media?.channel?.unPinnedId != null) s("action_unpinned") else s("action_pinned")
        MessageType.RECIPIENTS_BLACKLISTED -> s("action_blacklist")
        MessageType.RECIPIENTS_WHITELISTED -> s("action_whitelist")
        MessageType.RECIPIENTS_CHANGE_ROLE -> s("action_user_role")
        MessageType.CHANNEL_CHANGE_DESCRIPTION -> s("action_description")
        MessageType.SYSTEM -> media?.system?.let {
            when {
                it.channelCreated != null -> s("created_group")
                it.contactChanged != null -> s("contact_changed_number")
                it.accountJoined != null -> s("contact_joined")
                it.accountDeleted != null -> s("user_delete_account")
                else -> null
            }
        } ?: msg.body ?: ""
        MessageType.CALL -> media?.call?.let { call ->
            when {
                call.callType == PublicMessage.MessageMedia.MediaCall.CallType.conference.name ->
                    s(if (call.video) "video_conference" else "conference_call")
                // A call nobody answered that came from someone else was missed.
                (call.callTime ?: 0.0) == 0.0 && msg.ownerId != me -> s(if (call.video) "missed_video_call" else "missed_call")
                msg.ownerId == me -> s(if (call.video) "out_video_call" else "out_call")
                else -> s(if (call.video) "in_video_call" else "in_call")
            }
        } ?: ""
        MessageType.PAYMENT -> msg.body?.takeIf { it.isNotEmpty() } ?: s("payment")
        else -> msg.body ?: ""
    }
}
