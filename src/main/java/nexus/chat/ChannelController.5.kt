package nexus.chat

import android.util.Log
import com.bloomberg.selekt.android.SQLiteDatabase
import java.util.UUID
import nexus.chat.extentions.findLastMessage
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chat.models.MessageObject
import nexus.core.kit.AnyController
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class ChannelController : AnyController() {

    //    ======= LOCAL DATABASE METHODS =========
    internal fun saveChannels(db: SQLiteDatabase, channels: Array<PublicChannel>, sync: Boolean = false, notify: Boolean = false): List<ChannelObject> {
        // Without a current account nothing can be matched against "me", so the whole batch is
        // skipped and an empty list is returned.
        val me = getCore().currentAccount ?: return emptyList()
        val items = arrayListOf<ChannelObject>()

        for (item in channels) {
            // Each channel has its own try, so one failure is logged, that channel is left out of
            // the result, and the loop goes on.
            try {
                // find channels already in database
                val list = ChannelObject.findByChannelId(db, item.id)

                // check if it is DM
                val isDM = item.channelType?.let { item.channelType == "DM" } ?: (list?.channelType == "DM")

                // find owner of channel object
                val accountId = if (isDM) {
                    // For a DM the owner is the other participant. If recipients are absent or
                    // list only the current account, the stored owner is kept.
                    item.recipients?.firstOrNull { rec -> rec.accountID != me.accountId }?.accountID ?: list?.ownerId
                } else item.ownerId ?: list?.ownerId

                // create new channel entry if need
                var isNew = false
                val channel: ChannelObject = if (list == null) {
                    // A DM with this peer may already exist locally under another channelId.
                    // Reusing it keeps one row per conversation, and its channelId is then
                    // replaced with the incoming id.
                    val dm = if (accountId != null && isDM) ChannelObject.findDM(db, accountId) else null
                    val created = dm ?: ChannelObject(UUID.randomUUID().toString()).apply {
                        // A channel without a type is still created locally, and a full fetch of
                        // it is requested.
                        if (item.channelType == null) {
                            Log.e("ChannelController", "saveChannels: channelType = null")
                            requestGetChannel(item.id)
                        }
                        // isNew is set only for a freshly built row. A reused DM goes through the
                        // update path instead of being inserted again.
                        isNew = true
                    }

                    // change channel channelId
                    created.channelId = item.id
                    created
                } else list

                // find owner of channel
                accountId?.let {
                    channel.owner = getOwner(db, accountId)
                    channel.ownerId = accountId
                }

                item.channelType?.let { channel.channelType = it }
                item.title?.let { channel.title = it }
                item.topic?.let { channel.topic = it }
                item.url?.let { channel.url = it }
                item.parentId?.let { channel.parentId = it }
                item.nsfw?.let { channel.nsfw = it }
                item.visibility?.let { channel.visibility = it }
                item.snoozeTtl?.let { channel.deliveryOptionTimer = it.toLong() }
                item.deliveryOption?.let { channel.deliveryOption = it }
                item.createdAt?.let {
                    // Timestamps only move forward, so an older createdAt never overwrites a newer
                    // local value. updatedAt is raised to at least createdAt.
                    if (it > channel.createdAt) {
                        channel.createdAt = it.toLong()
                    }
                    if (it > channel.updatedAt) {
                        channel.updatedAt = it.toLong()
                    }
                }
                item.recipientsCount?.let {
                    channel.recipientsCount = it
                }

                item.icon?.let {
                    // A changed icon clears the cached local file and thumbnail ids, so they stop
                    // pointing at the previous icon.
                    if (it != channel.remoteFileId) {
                        channel.remoteFileId = it
                        channel.localFileId = null
                        channel.localThumbId = null
                    }
                }

                //save roles
                item.roles?.let { roles ->
                    ChannelRoleObject.deleteAll(db, channel.id)
                    roles.forEach { role ->
                        var roleEntry = ChannelRoleObject.findBy(db, role.name, channel.id)
                        if (roleEntry == null) {
                            roleEntry = ChannelRoleObject(UUID.randomUUID().toString()).also {
                                it.name = role.name
                                it.changeType = role.changeRoleType
                                it.permissions = role.permissions
                                it.localChannelId = channel.id
                            }
                            roleEntry.insert(db)
                        } else {
                            roleEntry.changeType = role.changeRoleType
                            roleEntry.permissions = role.permissions
                            roleEntry.update(db)
                        }
                    }
                    // Roles are reloaded from the database so the channel holds exactly the stored
                    // rows.
                    channel.roles = ChannelRoleObject.findAllBy(db, channelLocalId = channel.id)
                }

                // find and assign last message
                val lastMessageId = item.lastMessageId
                // With no lastMessageId from the server, the newest stored message is used.
                // Otherwise the id only moves forward: stored 120 and incoming 115 leaves 120.
                if (lastMessageId == null) {
                    MessageObject.findLastMessage(db, channel.id, channel.channelType)?.let {
                        channel.lastMessage = it
                        channel.lastMessageId = it.messageId
                    }
                } else if (lastMessageId.toLong() > (channel.lastMessageId ?: 0L)) {
                    channel.lastMessageId = lastMessageId.toLong()
                    channel.lastMessage = MessageObject.findByChannelId(db, item.id, lastMessageId.toLong())
                }

                // map pinn message
                item.pinnedMessageId?.let {
                    // Zero or a negative id means nothing is pinned and is stored as null.
                    channel.pinnedMessageId = if (it.toLong() > 0) it.toLong() else null
                }

                var isKickedFromChannel = false
                // This is captured before members are processed because the account's own status
                // can flip isActive. It is used below to send Delete when an active channel
                // becomes inactive.
                val lastActive = channel.isActive

                // map members
                item.recipients?.let { recipients ->
                    val entries = channel.members.toMutableList()

                    // In sync mode the recipient list replaces the stored members. Everyone is
                    // deleted first, so members missing from the list are dropped.
                    if (sync) {
                        ChannelMemberObject.delete(db, channel.id)
                        entries.clear()
                    }

                    recipients.forEach { rec ->
                        // find or create member entry
                        val member = ChannelMemberObject.findBy(db, rec.accountID, channel.id)?.apply {
                            // A missing status is stored as 0, and a missing blockedAt as 0.
                            status = rec.status ?: 0
                            role = rec.role
                            blockedAt = rec.blockedAt?.toLong() ?: 0L
                            blockedBy = rec.blockedBy
                            update(db)
                        } ?: ChannelMemberObject(UUID.randomUUID().toString()).also {
                            it.accountId = rec.accountID
                            it.account = getOwner(db, rec.accountID)
                            it.localChannelId = channel.id
                            it.role = rec.role
                            it.status = rec.status ?: 0
                            it.blockedAt = rec.blockedAt?.toLong() ?: 0L
                            it.blockedBy = rec.blockedBy
                            it.insert(db)
                        }
                        member.roleObject = ChannelRoleObject.findBy(db, rec.role, channel.id)

                        // check if account was deleted (status 2) or still member
                        if (rec.status == 2) {
                            // When the removed member is the current account, the channel and all
                            // its messages are deleted after processing.
                            if (rec.accountID == me.accountId) {
                                Log.d("TAG", "saveChannels: You kicked from group - ${channel.title}")
                                isKickedFromChannel = true
                            }
                            member.delete(db)
                            entries.indexOfFirst {
                                it.accountId == rec.accountID
                            }.apply {
                                if (this != -1) entries.removeAt(this)
                            }
                        } else {
                            // add new member or replace existing entry
                            entries.indexOfFirst {
                                it.accountId == rec.accountID
                            }.apply {
                                if (this == -1) entries.add(member)
                                else entries[this] = member
                            }
                        }

                        // update local data if it is dm channel
                        if (channel.isDirectMessage() && rec.accountID != me.accountId) {
                            // update recipient properties
                            rec.lastDeliveredMsgId?.toLong()?.let { lastDeliveredMessageId ->
                                getChatKit(getCore()).message.updateMessagesStatus(db, item.id, me.accountId, null, lastDeliveredMessageId, PublicMessage.MessageStatus.DELIVERED)

                                // save last delivered message id
                                if (lastDeliveredMessageId > (channel.lastDeliveredMessageId
                                                ?: 0)) channel.lastDeliveredMessageId = lastDeliveredMessageId
                            }
                            rec.lastReadMsgId?.toLong()?.let { lastReadMessageId ->
                                getChatKit(getCore()).message.updateMessagesStatus(db, item.id, me.accountId, null, lastReadMessageId, PublicMessage.MessageStatus.SEEN)

                                // save lastRead message id
                                if (lastReadMessageId > (channel.lastReadMessageId ?: 0))
                                    channel.lastReadMessageId = lastReadMessageId

                                getChatKit(getCore()).message.updateMessagesStatus(db, item.id, me.accountId, null, lastReadMessageId, PublicMessage.MessageStatus.SEEN)

                            }
                        }

                        // entry of the current account
                        if (rec.accountID == me.accountId) {
                            // update active state from own status
                            rec.status?.let {
                                // check if channel is direct message or saved messages
                                if (channel.isDmOrSaved()) {
                                    // Only DM and saved channels take their active state from the
                                    // account's own status: 0 means active and 1 inactive. Any
                                    // other value leaves it unchanged.
                                    when (it) {
                                        0 -> {
                                            channel.isActive = true
                                        }
                                        1 -> {
                                            channel.isActive = false
                                        }
                                    }
                                }
                            }

                            // delete all messages under first message id
                            rec.firstMessageID?.toLong()?.let { firstMessageId ->
                                MessageObject.deleteAll(db, item.id, firstMessageId)

                                // Messages below firstMessageId are deleted on every pass. The
                                // cleared event fires only when the boundary moves forward, so a
                                // repeated value is not announced again.
                                if (firstMessageId > channel.myFirstMessageId) {
                                    channel.channelCleared(firstMessageId)
                                    getChatKit(getCore()).messagesCleared.accept(channel)
                                }

                                channel.myFirstMessageId = firstMessageId
                            }

                            // save unread count
                            rec.unread?.let {
                                channel.unReadCount = it
                            }

                            // store mentions
                            rec.mentions?.let {
                                channel.mentionCount = it
                            }

                            // update current account status properties
                            rec.lastDeliveredMsgId?.toLong()?.let { lastDeliveredMessageId ->
                                getChatKit(getCore()).message.updateMessagesStatus(db, item.id, rec.accountID, rec.accountID, lastDeliveredMessageId, PublicMessage.MessageStatus.DELIVERED)

                                // save last delivered message id
                                if (lastDeliveredMessageId > (channel.myLastDeliveredMessageId
                                                ?: 0)) channel.myLastDeliveredMessageId = lastDeliveredMessageId
                            }
                            rec.lastReadMsgId?.toLong()?.let { lastReadMessageId ->
                                getChatKit(getCore()).message.updateMessagesStatus(db, item.id, rec.accountID, rec.accountID, lastReadMessageId, PublicMessage.MessageStatus.SEEN)

                                // save lastRead message id
                                if (lastReadMessageId > (channel.myLastReadMessageId
                                                ?: 0)) channel.myLastReadMessageId = lastReadMessageId
                            }

                        }
                    }

                    // Members are replaced with the merged list: existing entries updated, new
                    // ones appended, removed ones dropped.
                    channel.members = entries

                }

                var messages: List<NotifyObject<MessageObject>>? = null

                // save active call
                item.activeCall?.let {
                    channel.activeCall = it
                }

                item.messages?.let {
                    // The saved message notifications are held back and posted only after the
                    // channel row has been written below.
                    messages = getChatKit(getCore()).message.saveMessages(db, channel, it, notify).second
                }

                when {
                    // A kick takes priority over create and update. The channel row and its
                    // messages are removed, and Delete is sent even when notify is false.
                    isKickedFromChannel -> {
                        MessageObject.deleteAll(db, item.id)
                        channel.delete(db)
                        getChatKit(getCore()).channelUpdates.accept(NotifyObject(NotifyType.Delete, channel))
                    }
                    isNew -> {
                        channel.insert(db)
                        // A new channel is announced only if it is active and notify is set.
                        channel.takeIf { it.isActive && notify }?.let {
                            getChatKit(getCore()).channelUpdates.accept(NotifyObject(NotifyType.Create, channel))
                        }
                    }
                    else -> {
                        channel.update(db)
                        when {
                            channel.isActive -> {
                                if (notify) getChatKit(getCore()).channelUpdates.accept(NotifyObject(NotifyType.Update, channel))
                            }
                            // A channel that went from active to inactive gets Delete even when
                            // notify is false, so listeners drop it.
                            lastActive -> {
                                getChatKit(getCore()).channelUpdates.accept(NotifyObject(NotifyType.Delete, channel))
                            }
                        }
                    }
                }

                // Kicked channels are still included in the returned list.
                items.add(channel)

                // notify about read messages
                if(channel.unReadCount == 0) {
                    // This fires whenever the unread count is zero after saving, even if it was
                    // already zero.
                    getChatKit(getCore()).delegate?.channelReadMessages(channel)
                }

                //Post messages
                messages?.let { saved ->
                    saved.forEach(getChatKit(getCore()).messageUpdates::accept)

                    (getChatKit(getCore())).message.pushUnreadMessages()
                }
                // Unread totals are recalculated after every channel, not once per batch.
                getChatKit(getCore()).message.calculateUnreadMessages()

            } catch (e: Exception) {
                Logger.log("saveChannels", e)
            }
        }

        return items
    }


}
