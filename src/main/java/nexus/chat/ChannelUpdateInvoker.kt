/*
 * Applies one channel update to the locally stored channel and its role and member rows, then
 * reports the given response to an Rx emitter. The class is a function taking a SQLiteDatabase.
 * invoke loads the channel by channelId and patches scalar fields from whichever parameters are
 * non-null. It then inserts, updates or deletes role and member rows, keeping an in-memory member
 * list in step with them. Next it folds in the current account's counters from
 * response.recipients, saves the channel, and notifies listeners. The emitter is fed after that
 * work, whether or not the channel was found.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.UUID
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * Apart from channelId, emitter, response and controller, a null parameter means that part of the
 * channel is left unchanged.
 */
internal class ChannelUpdateInvoker(
        private val channelId: String,
        private val emitter: ObservableEmitter<ChannelUpdate.Response>,
        private val response: ChannelUpdate.Response,
        private val deliveryOption: Int?,
        private val snoozeTtl: Double?,
        private val lastDelivered: String?,
        private val lastSeen: String?,
        private val title: String?,
        private val description: String?,
        private val icon: String?,
        private val visibility: String?,
        private val isActive: Boolean?,
        private val pinnedId: String?,
        private val unPinnedId: String?,
        private val rolesAdd: Array<PublicChannel.Role>?,
        private val rolesRemove: Array<String>?,
        private val rolesUpdate: Array<PublicChannel.Role>?,
        private val recipientsAdd: Array<PublicChannel.Recipients>?,
        private val recipientsRemove: Array<String>?,
        private val recipientsChangeRole: Array<PublicChannel.Recipients>?,
        private val recipientsBlacklisted: Array<String>?,
        private val recipientsWhitelisted: Array<String>?,
        private val url:String?,
        private val controller: ChannelController,
        private val addToBlacklist: Boolean?) : (SQLiteDatabase) -> Unit {
    /**
     * When no channel row matches channelId, nothing is written or notified, and only the emitter
     * calls at the end run.
     */
    override fun invoke(db: SQLiteDatabase) {
        ChannelObject.findByChannelId(db, this.channelId)?.let {
            // This working copy is edited by every member branch below and assigned back to the
            // channel just before the save, so the saved list matches the member rows written
            // here.
            val currentMembers = it.members.toMutableList()
            this.deliveryOption?.let { option -> it.deliveryOption = option }
            // The Double is truncated toward zero, so 3600.9 is stored as 3600.
            this.snoozeTtl?.let { snoozed -> it.deliveryOptionTimer = snoozed.toLong() }
            // The delivered pointer only moves forward, with a null stored value treated as 0. If
            // 120 is stored, "100" keeps 120 and "150" sets 150. toLong throws
            // NumberFormatException on a non-numeric string.
            if ((it.myLastDeliveredMessageId ?: 0L) < (this.lastDelivered?.toLong() ?: 0)) {
                this.lastDelivered?.let { id -> it.myLastDeliveredMessageId = id.toLong() }
            }
            // The read pointer also only advances. Once seen reaches past sendLastSeenMessageId,
            // that pending id is cleared. A pending 90 with seen 100 is set to null, while a
            // pending 110 is kept.
            this.lastSeen?.let { seen ->
                if ((it.myLastReadMessageId ?: 0L) < seen.toLong())
                    it.myLastReadMessageId = seen.toLong()
                if ((it.sendLastSeenMessageId ?: 0L) < seen.toLong())
                    it.sendLastSeenMessageId = null
            }
            this.title?.let { name -> it.title = name }
            this.description?.let { description -> it.topic = description }
            // A new remote icon id clears the local file and thumbnail ids, so they stop pointing
            // at the previous image.
            this.icon?.let { icon -> it.remoteFileId = icon; it.localFileId = null; it.localThumbId = null }
            this.visibility?.let { visibility -> it.visibility = visibility }
            this.isActive?.let { active -> it.isActive = active }
            // An empty pinnedId unpins the message. Any other value is parsed as a message id.
            this.pinnedId?.let { pinned -> it.pinnedMessageId = if (pinned.isEmpty()) null else pinned.toLong() }
            // The content of unPinnedId is ignored. Because this runs after the pinnedId step, it
            // clears the pin even when both are given.
            this.unPinnedId?.let { _ -> it.pinnedMessageId = null}
            // rolesAdd only creates roles whose name has no row for this channel. Existing roles
            // keep their permissions and change type, unlike in rolesUpdate.
            rolesAdd?.let { roles ->
                val currentRoles = it.roles.toMutableList()
                for (publicRole in roles) {
                    // The empty let yields Unit when a role is found, so the run block executes
                    // only when findBy returns null.
                    ChannelRoleObject.findBy(db, publicRole.name, it.id)?.let { _ -> } ?: run {
                        val newId = UUID.randomUUID().toString()
                        val newRole = ChannelRoleObject(newId)
                        newRole.name = publicRole.name
                        newRole.permissions = publicRole.permissions
                        newRole.changeType = publicRole.changeRoleType
                        newRole.localChannelId = it.id
                        newRole.insert(db)
                        // This name check keeps the list free of a duplicate when it already holds
                        // a role with that name but the database did not.
                        if (currentRoles.indexOfFirst { r -> r.name == newRole.name } == -1) {
                            currentRoles.add(newRole)
                        }
                    }
                }
                it.roles = currentRoles
            }
            // rolesRemove takes role names. A name with no row for this channel is skipped, and
            // any matching list entry is left in place.
            rolesRemove?.let { roles ->
                val currentRoles = it.roles.toMutableList()
                for (publicRole in roles) {
                    ChannelRoleObject.findBy(db, publicRole, it.id)?.let { role ->
                        role.delete(db)
                        val index = currentRoles.indexOfFirst { r -> r.name == publicRole }
                        if (index != -1) {
                            currentRoles.removeAt(index)
                        }
                    }
                }
                it.roles = currentRoles
            }
            // rolesUpdate upserts by name. A found role gets new changeType and permissions, and a
            // missing one is inserted. The list entry with that name is then replaced, or the role
            // is appended.
            rolesUpdate?.let { roles ->
                val currentRoles = it.roles.toMutableList()
                for (publicRole in roles) {
                    val role = ChannelRoleObject.findBy(db, publicRole.name, it.id)?.apply {
                        changeType = publicRole.changeRoleType
                        this.permissions = publicRole.permissions
                    }?.also {
                        // Inside also, it is the role, shadowing the channel.
                        it.update(db)
                    } ?: run{
                        val newId = UUID.randomUUID().toString()
                        val newRole = ChannelRoleObject(newId)
                        newRole.name = publicRole.name
                        newRole.changeType = publicRole.changeRoleType
                        newRole.permissions = publicRole.permissions
                        newRole.localChannelId = it.id
                        newRole.insert(db)
                        newRole
                    }
                    // update or add new one
                    val index = currentRoles.indexOfFirst { r -> r.name == role.name }
                    if (index == -1)
                        currentRoles.add(role)
                    else
                        currentRoles[index] = role
                }
                it.roles = currentRoles
            }
            // add
            this.recipientsAdd?.let { recipients ->
                for(recipient in recipients){
                    // For an existing member, only the role is changed and saved, while status and
                    // blocked fields stay as they were. The list entry is replaced only if present
                    // and is never appended here.
                    ChannelMemberObject.findBy(db, recipient.accountID, it.id)?.apply {
                        role = recipient.role
                    }?.also {
                        it.update(db)
                        // update member in list
                        val index = currentMembers.indexOfFirst { m -> m.accountId ==  recipient.accountID}
                        if(index != -1){
                            currentMembers[index] = it
                        }
                    } ?: run {
                        val newId = UUID.randomUUID().toString()
                        val newMember = ChannelMemberObject(newId)
                        newMember.accountId = recipient.accountID
                        // Of the insert branches in this method, only this one fills account via
                        // controller.getOwner.
                        newMember.account = controller.getOwner(db, recipient.accountID)
                        newMember.localChannelId = it.id
                        newMember.role = recipient.role
                        // A missing status becomes 0, and a missing blockedAt becomes 0L.
                        newMember.status = recipient.status ?: 0
                        newMember.blockedAt = recipient.blockedAt?.toLong() ?: 0L
                        newMember.blockedBy = recipient.blockedBy
                        newMember.insert(db)

                        // new member add to list
                        val index = currentMembers.indexOfFirst { m -> m.accountId ==  recipient.accountID}
                        if(index == -1){
                            currentMembers.add(newMember)
                        }
                    }
                }
            }

            // remove
            this.recipientsRemove?.let { recipients ->
                for(recipient in recipients){
                    // With addToBlacklist true, the member row is kept but marked blocked at the
                    // current epoch milliseconds. Otherwise the row is deleted and its list entry
                    // removed.
                    ChannelMemberObject.findBy(db, recipient, it.id)?.also { member->
                        // block the member when blacklisting, otherwise remove it
                        if(addToBlacklist == true){
                            member.status = PublicChannel.RecipientStatus.blocked
                            member.blockedAt = System.currentTimeMillis()
                            member.update(db)
                            val index = currentMembers.indexOfFirst { m -> m.accountId ==  recipient}
                            if(index != -1){
                                currentMembers[index] = member
                            }
                        } else{
                            // you remove the member from broadcast & group | remove from db
                            member.delete(db)
                            val index = currentMembers.indexOfFirst { m -> m.accountId ==  recipient}
                            if(index != -1){
                                currentMembers.removeAt(index)
                            }
                        }
                    }?: kotlin.run {
                        if(addToBlacklist == true){
                            // make you add member to your black list
                            val role =  if (it.isBroadcast) PublicChannel.Roles.broadcastDefault.name else PublicChannel.Roles.groupDefault.name
                            val newId = UUID.randomUUID().toString()
                            val newMember = ChannelMemberObject(newId)
                            newMember.localChannelId = it.id
                            newMember.role = role
                            newMember.accountId = recipient
                            newMember.status = PublicChannel.RecipientStatus.blocked
                            newMember.blockedAt = System.currentTimeMillis()
                            newMember.insert(db)

                            // new member add to list
                            val index = currentMembers.indexOfFirst { m -> m.accountId ==  newMember.accountId}
                            if (index == -1) {
                                currentMembers.add(newMember)
                            }  else {
                                currentMembers[index] = newMember
                            }
                        }
                    }
                }
            }

            // change role
            this.recipientsChangeRole?.let { recipients ->
                for(recipient in recipients){
                    // This works like recipientsAdd, except the resulting member is always put in
                    // the list, replacing by accountId or appending. New rows here get no account
                    // or blockedBy.
                    val member = ChannelMemberObject.findBy(db, recipient.accountID, it.id)?.apply {
                        role = recipient.role
                    }?.also {
                        it.update(db)
                    } ?: run {
                        val newId = UUID.randomUUID().toString()
                        val newMember = ChannelMemberObject(newId)
                        newMember.localChannelId = it.id
                        newMember.role = recipient.role
                        newMember.accountId = recipient.accountID
                        newMember.status = recipient.status ?: 0
                        newMember.blockedAt = recipient.blockedAt?.toLong() ?: 0L
                        newMember.insert(db)
                        newMember
                    }
                    val index = currentMembers.indexOfFirst { m -> m.accountId ==  member.accountId}
                    if(index == -1){
                        currentMembers.add(member)
                    } else {
                        currentMembers[index] = member
                    }
                }
            }

            // recipientsBlacklisted
            this.recipientsBlacklisted?.let { recipients ->
                for(recipient in recipients){
                    // Each listed account ends up with a blocked row stamped with the current
                    // time. A missing row is created with the channel type's default role.
                    val member = ChannelMemberObject.findBy(db, recipient, it.id)?.apply {
                        status = PublicChannel.RecipientStatus.blocked
                        blockedAt = System.currentTimeMillis()
                    }?.also {
                        it.update(db)
                    } ?: run {
                        val role =  if (it.isBroadcast) PublicChannel.Roles.broadcastDefault.name else PublicChannel.Roles.groupDefault.name
                        val newId = UUID.randomUUID().toString()
                        val newMember = ChannelMemberObject(newId)
                        newMember.localChannelId = it.id
                        newMember.role = role
                        newMember.accountId = recipient
                        newMember.status = PublicChannel.RecipientStatus.blocked
                        newMember.blockedAt = System.currentTimeMillis()
                        newMember.insert(db)
                        newMember
                    }
                    val index = currentMembers.indexOfFirst { m -> m.accountId ==  member.accountId}
                    if(index == -1){
                        currentMembers.add(member)
                    } else {
                        currentMembers[index] = member
                    }
                }
            }

            // recipientsWhitelisted
            this.recipientsWhitelisted?.let { recipients ->
                for(recipient in recipients){
                    // Whitelisting reverses blacklisting: status becomes active and blockedAt is
                    // reset to 0, creating a default-role row when none exists.
                    val member = ChannelMemberObject.findBy(db, recipient, it.id)?.apply {
                        status = PublicChannel.RecipientStatus.active
                        blockedAt = 0
                    }?.also {
                        it.update(db)
                    } ?: run {
                        val role =  if (it.isBroadcast) PublicChannel.Roles.broadcastDefault.name else PublicChannel.Roles.groupDefault.name
                        val newId = UUID.randomUUID().toString()
                        val newMember = ChannelMemberObject(newId)
                        newMember.localChannelId = it.id
                        newMember.role = role
                        newMember.accountId = recipient
                        newMember.status = PublicChannel.RecipientStatus.active
                        newMember.blockedAt = 0
                        newMember.insert(db)
                        newMember
                    }
                    val index = currentMembers.indexOfFirst { m -> m.accountId ==  member.accountId}
                    if(index == -1){
                        currentMembers.add(member)
                    } else {
                        currentMembers[index] = member
                    }
                }
            }

            // The recipient entry in the response whose accountID equals the current account's id
            // supplies counters for this channel. Inside apply, unread and the other bare names
            // come from that recipient, while it is still the channel.
            response.recipients?.firstOrNull { r ->r.accountID == NCPCore.instance.currentAccount?.accountId }?.apply {
                // Unread and mention counts overwrite the stored values outright, unlike the
                // message pointers below, which only advance.
                unread?.let { unread-> it.unReadCount = unread }
                mentions?.let { mentions-> it.mentionCount = mentions }
                lastDeliveredMsgId?.let { id ->
                    if ((it.myLastDeliveredMessageId ?: 0L) < id.toLong())
                        it.myLastDeliveredMessageId = id.toLong()
                }
                lastReadMsgId?.let { id ->
                    if ((it.myLastReadMessageId ?: 0L) < id.toLong())
                        it.myLastReadMessageId = id.toLong()
                    // The same forward-only rule as the lastSeen step applies here. A read id
                    // beyond the pending sendLastSeenMessageId clears it.
                    if ((it.sendLastSeenMessageId ?: 0L) < id.toLong())
                        it.sendLastSeenMessageId = null
                }
            }
            // The list is assigned only after every member branch has run, so each branch's list
            // edits are kept.
            it.members = currentMembers
            url?.let { newUrl ->  it.url = newUrl}
            // This single update saves every scalar change made above. Role and member rows were
            // already written one by one.
            it.update(db)
            // The notification is sent after the save and carries the updated channel object.
            controller.core.chatKit.channelUpdates.accept(NotifyObject(NotifyType.Update, it))
            // Unread totals are recalculated after the channel's counters and pointers have been
            // saved.
            controller.core.chatKit.message.calculateUnreadMessages()
        }
        // The response passed into the constructor is emitted unchanged as the single item,
        // followed by completion, even when the channel was not found.
        this.emitter.onNext(response)
        this.emitter.onComplete()
    }
}
