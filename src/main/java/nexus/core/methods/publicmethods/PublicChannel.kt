/*
 * Models a chat channel as a serializable network object. Nested objects hold the code constants
 * for delivery options, channel types, role-change types, permissions, recipient statuses and
 * visibility. Nested classes describe recipients, roles and active calls, and a companion helper
 * checks permission overlap. Every channel field except id is nullable, so a partly filled object
 * is a normal case.
 */
package nexus.core.methods.publicmethods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
open class PublicChannel : NetworkObject(){

    /**
     * These are plain Int codes, not an enum, so nothing limits a stored deliveryOption to 0 to 3.
     */
    object DeliveryOption {
        const val NORMAL = 0
        const val MUTED = 1
        const val ARCHIVE = 2
        const val SNOOZE = 3
    }
    object ChannelType {
        const val DM = "DM"
        const val Saved = "Saved"
        const val Group = "Group"
        const val Broadcast = "Broadcast"
        const val Media = "Media"
        const val Store = "Store"
    }
    object ChangeRoleType {
        const val nothing = "nothing"
        const val edit = "edit"
        const val delete = "delete"
        const val editAndDelete = "editAndDelete"
    }
    /**
     * Codes run from 0 to 12 with no gaps, and allPermissions lists all 13 of them.
     */
    object Permissions {
        const val changeGroupInfo = 0
        const val sendMessage = 1
        const val sendMedia = 2
        const val sendStickersGifs = 3
        const val pinMessages = 4
        const val addToChannel = 5
        const val removeFromChannel = 6
        const val deleteMessages = 7
        const val banRecipients = 8
        const val manageRoles = 9
        const val makeCall = 10
        const val sendPayment = 11
        const val sendSMS = 12

        /**
         * Each getter builds a new array on every access, so a caller can change the array it gets
         * without affecting any other caller.
         */
        val allPermissions: Array<Int>
            get() = arrayOf(changeGroupInfo, sendMessage, sendMedia, sendStickersGifs, pinMessages, addToChannel, removeFromChannel, deleteMessages, banRecipients, manageRoles, makeCall, sendPayment, sendSMS)
        /**
         * Holds 11 codes: every permission except sendPayment and sendSMS.
         */
        val adminPermissions: Array<Int>
            get() = arrayOf(changeGroupInfo, sendMessage, sendMedia, sendStickersGifs, pinMessages, addToChannel, removeFromChannel, deleteMessages, banRecipients, manageRoles, makeCall)
        /**
         * Holds 6 codes, including changeGroupInfo but not addToChannel or removeFromChannel.
         */
        val memberPermissions: Array<Int>
            get() = arrayOf(changeGroupInfo, sendMessage, sendMedia, sendStickersGifs, pinMessages, makeCall)
        /**
         * Holds 7 codes and leaves out every channel-management code, yet includes sendPayment and
         * sendSMS.
         */
        val dmPermissions: Array<Int>
            get() = arrayOf(sendMessage, sendMedia, sendStickersGifs, pinMessages, makeCall, sendPayment, sendSMS)
    }
    object RecipientStatus {
        const val active = 0
        const val inactive = 1
        const val exited = 2
        const val blocked = 3
    }
    object ChannelVisibility {
        /**
         * Because private is a Kotlin keyword, the constant name carries an underscore, while its
         * value is "private".
         */
        const val private_ = "private"
        const val global = "global"
        const val entity = "entity"
    }
    @Serializable
    class Recipients (var accountID: String, var role: String, var firstMessageID: String? = null, var lastReadMsgId: String? = null, var lastDeliveredMsgId: String? = null, var unread: Int? = null, var mentions: Int? = null, var status: Int? = null, var blockedBy: String? = null, var blockedAt: Double? = null)
    @Serializable
    class Role  (var name: String, var changeRoleType: String, var permissions: Array<Int>)
    class Roles (var name: String = "@administrator", var permissions: Array<Int> = Permissions.adminPermissions) {
        companion object {
            /**
             * These presets are shared single instances with var fields, so changing
             * admin.permissions affects every user of the preset. groupDefault is the same object
             * as member.
             */
            val admin: Roles = Roles("@administrator", Permissions.adminPermissions)
            val member: Roles = Roles("@member", Permissions.memberPermissions)
            val subscriber: Roles = Roles("@subscriber", arrayOf())
            val groupDefault = member
            val broadcastDefault = subscriber
        }
    }
    companion object {
        // True when myPermissions is at least as large as rolePermissions and shares any entry with it
        fun dmPermissionFull(myPermissions: ArrayList<Int>, rolePermissions: Array<Int>): Boolean {
            // Example with dmPermissions (7 codes): [1, 2] fails on size, but [0, 3, 4, 5, 6, 7,
            // 8] passes through the shared code 3 even though sendMessage is missing.
            if (myPermissions.size < rolePermissions.size) return false
            return myPermissions.any {rolePermissions.contains(it)}
        }
    }
    @Serializable
    class ActiveCall (var callId: String, var activeParticipants: Array<String>, var state: CallState) : NetworkObject()
    enum class CallState {
        active, ended
    }

    /**
     * Reading id before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    var title: String? = null
    var topic: String? = null
    var icon: String? = null
    var deliveryOption: Int? = null
    var channelType: String? = null
    var recipients: Array<Recipients>? = null
    var recipientsCount: Int? = null
    var roles: Array<Role>? = null
    var ownerId: String? = null
    var createdAt: Double? = null
    var lastMessageId: String? = null
    var parentId: String? = null
    var nsfw: Boolean? = null
    var pinnedMessageId: String? = null
    var visibility: String? = null
    var activeCall: ActiveCall? = null
    var messages: Array<PublicMessage>? = null

    var sync: Boolean? = null
    var snoozeTtl: Double? = null
    var url: String? = null
}
