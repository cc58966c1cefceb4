/*
 * Defines the JSON model of a channel message, with a Moshi adapter generated for the outer class.
 * Only the id and channelId are required; every other field defaults to null, so an absent key
 * leaves the field unset. Attachments sit in the nested media holder, which has one optional slot
 * per kind of content. Codes for type, state, announce, reactions and wallets are plain Int or
 * String values, and the constant objects and enums below supply the values, which nothing here
 * enforces.
 */
package nexus.core.methods.publicmethods

import com.squareup.moshi.JsonClass
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

/**
 * The type field takes a MessageType code, state takes a MessageState code and announce takes a
 * MessageAnnounce string; any other number or text is still accepted.
 */
@JsonClass(generateAdapter = true)
class PublicMessage(
    var id: String,
    var channelId: String,
    var replyMessageId: String? = null,
    var author: String? = null,
    var type: Int? = null,
    var body: String? = null,
    var state: Int? = null,
    var entities: Array<Entity>? = null,
    var reacted: Boolean? = null,
    var reactions: Array<Reaction>? = null,
    var media: MessageMedia? = null,
    var createdAt: Double? = null,
    var updatedAt: Double? = null,
    var deleted: Array<Deleted>? = null,
    var announce: String? = null
) : NetworkObject() {

    /**
     * Any number of slots can be set at once, since nothing checks them, so a reader has to
     * null-check each slot it needs rather than rely on type alone.
     */
    @Serializable
    class MessageMedia constructor(
        var file: MediaFile? = null,
        var image: MediaImage? = null,
        var contact: MediaContact? = null,
        var video: MediaVideo? = null,
        var audio: MediaAudio? = null,
        var voice: MediaVoice? = null,
        var call: MediaCall? = null,
        var location: MediaLocation? = null,
        var sticker: MediaSticker? = null,
        var channel: ChannelUpdate? = null,
        var gif: MediaGif? = null,
        var sms: MediaSMS? = null,
        var wallet: MediaWallet? = null,
        var system: MediaSystem? = null
    ) {
        /**
         * The size field is an Int, so it holds at most 2,147,483,647 bytes.
         */
        @Serializable
        class MediaFile(var fileId: String, var fileName: String? = null, var mimeType: String? = null, var size: Int? = null)

        /**
         * Height and width are Doubles and may be null, so any aspect-ratio math needs a fallback
         * for both.
         */
        @Serializable
        class MediaImage(
            var fileId: String,
            var h: Double? = null,
            var w: Double? = null,
            var mimeType: String? = null,
            var size: Int? = null
        )

        /**
         * Only phoneNumber is required; a contact may have no name at all.
         */
        @Serializable
        class MediaContact(
            var phoneNumber: String,
            var username: String? = null,
            var accountId: String? = null,
            var firstName: String? = null,
            var lastName: String? = null
        ) {
            /**
             * When both parts are null the result is an empty string, not null, and nothing is
             * trimmed.
             */
            fun getFullName(): String {
                // A null firstName becomes empty, one space comes before a non-null lastName, and
                // a null lastName is left out. For
                // example, "Ann" and "Lee" give "Ann Lee", and a null firstName with "Lee" gives "
                // Lee".
                return (firstName ?: "") + (lastName?.let { " $it" } ?: "")
            }
        }

        @Serializable
        class MediaVideo(
            var fileId: String,
            var h: Double? = null,
            var w: Double? = null,
            var mimeType: String? = null,
            var duration: Int? = null,
            var rotation: Int? = null,
            var size: Int? = null
        )

        @Serializable
        class MediaAudio(
            var fileId: String,
            var duration: Int? = null,
            var size: Int? = null,
            var label: String? = null,
            var mimeType: String? = null
        )

        @Serializable
        class MediaVoice(
            var fileId: String,
            var duration: Int? = null,
            var size: Int? = null,
            var mimeType: String? = null,
            var waveform: String? = null
        )

        /**
         * The video flag has no default but follows a defaulted parameter, so a Kotlin caller that
         * skips activeParticipants must pass video and callTime by name. Entries in
         * activeParticipants may themselves be null.
         */
        @Serializable
        class MediaCall(
            var callId: String,
            var callState: String,
            var callType: String,
            var activeParticipants: Array<MediaCall.Participant?>? = null,
            var video: Boolean,
            var callTime: Double? = null
        ) {
            /**
             * These are the string values meant for Participant.direction.
             */
            object CallDirection {
                const val inbound = "in"
                const val outbound = "out"
            }

            /**
             * The callType field is a String, so a match against this enum goes through name, for
             * example CallType.peer2peer.name equals "peer2peer".
             */
            enum class CallType {
                conference,
                peer2peer,
                peer2PSDN,
                PSDN2peer
            }

            /**
             * The callState field is compared the same way: "active" or "ended".
             */
            enum class CallState {
                active, ended
            }

            @Serializable
            class Participant(var direction: String, var phone: String? = null, var accountId: String? = null)
        }

        /**
         * Longitude comes before latitude, so a positional call must pass them in that order.
         */
        @Serializable
        class MediaLocation(var longitude: Double, var latitude: Double, var label: String? = null)

        @Serializable
        class MediaSticker(var fileId: String, var h: Double? = null, var w: Double? = null, var mimeType: String? = null)

        /**
         * Unlike the other media kinds, fileId is optional here, so a GIF may be described only by
         * its external URLs.
         */
        @Serializable
        class MediaGif(
            var fileId: String? = null,
            var externalUrl: String? = null,
            var externalGifUrl: String? = null,
            var externalThumbUrl: String? = null,
            var h: Double? = null,
            var w: Double? = null,
            var mimeType: String? = null,
            var size: Int? = null,
            var duration: Int? = null,
            var hasAudio: Boolean? = null
        )

        @Serializable
        class MediaSMS(var id: String, var origin: String, var destination: String, var parts: Int? = null)

        /**
         * The amount is a whole Int with no fraction part. It follows optional fields, so a call
         * that leaves out payer or payee must name it.
         */
        @Serializable
        class MediaWallet(
            var id: String,
            var type: String,
            var payer: String? = null,
            var payee: String? = null,
            var amount: Int,
            var currency: String,
            var description: String? = null,
            var state: String,
            var createdAt: Double? = null,
            var completedAt: Double? = null
        ) {
            /**
             * These are the values for the type field.
             */
            object Types {
                const val send = "send"
                const val request = "request"
            }

            /**
             * The values for the state field, grouped by action. Each of sending, requesting,
             * cancelling, rejecting and accepting has an in-progress value, a "_failed" value and
             * a finished value, for example "sending", "sending_failed" and "sent"; "created"
             * stands alone.
             */
            object State {
                const val sending = "sending"
                const val sending_failed = "sending_failed"
                const val sent = "sent"
                const val requesting = "requesting"
                const val requesting_failed = "requesting_failed"
                const val requested = "requested"
                const val cancelling = "cancelling"
                const val cancelling_failed = "cancelling_failed"
                const val cancelled = "cancelled"
                const val rejecting = "rejecting"
                const val rejecting_failed = "rejecting_failed"
                const val rejected = "rejected"
                const val accepting = "accepting"
                const val accepting_failed = "accepting_failed"
                const val accepted = "accepted"
                const val created = "created"
            }
        }

        /**
         * As a data class, two events compare equal when all four slots are equal.
         */
        @Serializable
        data class MediaSystem(
            var channelCreated: SystemEvent? = null,
            var contactChanged: SystemEvent? = null,
            var accountJoined: SystemEvent? = null,
            var accountDeleted: SystemEvent? = null
        )

        /**
         * Every field is optional, and equality compares all three.
         */
        @Serializable
        data class SystemEvent(
            var accountID: String? = null,
            var oldNumber: String? = null,
            var newNumber: String? = null
        )

        /**
         * Additions carry whole Role or RecipientsChange objects, while removals, blacklisting and
         * whitelisting carry only ID strings.
         */
        @Serializable
        class ChannelUpdate(
            var pinnedId: String? = null,
            var unPinnedId: String? = null,
            var title: String? = null,
            var icon: String? = null,
            var description: String? = null,
            var rolesAdd: Array<PublicChannel.Role>? = null,
            var rolesRemove: Array<String>? = null,
            var rolesUpdate: Array<PublicChannel.Role>? = null,
            var recipientsAdd: Array<RecipientsChange>? = null,
            var recipientsRemove: Array<String>? = null,
            var recipientsChangeRole: Array<RecipientsChange>? = null,
            var recipientsBlacklisted: Array<String>? = null,
            var recipientsWhitelisted: Array<String>? = null
        )

        /**
         * Each entry pairs an account with a role given as plain text.
         */
        @Serializable
        data class RecipientsChange(var accountID: String, var role: String) : NetworkObject()
    }

    /**
     * The type is a plain Int, so turning it into an EntityType is up to the caller. The start and
     * end fields are optional.
     */
    @Serializable
    class Entity(var type: Int, var value: String? = null, var start: Int? = null, var end: Int? = null) {
        enum class EntityType {
            USER,
            ROLE,
            HASH_TAG,
            BOT_COMMAND,
            URL,
            URL_PREVIEW,
            EMAIL,
            BOLD,
            ITALIC,
            CODE,
            PRE,
            PHONE_NUMBER,
            STRIKE_THROUGH,
            BLOCK_QUOTE,
            UNDERLINE,
            BANK_CARD,
            UNKNOWN
        }
    }

    /**
     * The action is stored as an Int, apart from the Action enum beside it.
     */
    @Serializable
    class Reaction(var reaction: String, var accountID: String, var action: Int) {
        enum class Action {
            add,
            remove
        }
    }

    /**
     * Each entry records which account deleted the message and when, as a required Double.
     */
    @Serializable
    class Deleted(var accountID: String, var deletedAt: Double)

    /**
     * An enum only; the message fields do not use it.
     */
    enum class MessageOrder {
        after,
        before,
        specific
    }

    /**
     * These are the numbers for the state field.
     */
    object MessageState {
        const val ORIGINAL = 0
        const val EDITED = 1
        const val DELETED = 2
    }

    /**
     * These are the strings for the announce field.
     */
    object MessageAnnounce {
        const val normal = "normal"
        const val silenced = "silenced"
        const val urgent = "urgent"
    }

    /**
     * The values fall into bands: 0 to 11 for ordinary content, 100 to 112 for channel and system
     * changes, 200 for calls and 300 for payments. A new code should keep to its band.
     */
    object MessageType {
        const val NONE = 0
        const val TEXT = 1
        const val IMAGE = 2
        const val VIDEO = 3
        const val AUDIO = 4
        const val VOICE = 5
        const val LOCATION = 6
        const val CONTACT = 7
        const val STICKER = 8
        const val FILE = 9
        const val SMS = 10
        const val GIF = 11
        const val ROLES_ADD = 100
        const val ROLES_REMOVE = 101
        const val ROLES_UPDATE = 102
        const val RECIPIENTS_ADD = 103
        const val RECIPIENTS_REMOVE = 104
        const val CHANNEL_TITLE_CHANGE = 105
        const val CHANNEL_ICON_CHANGE = 106
        const val CHANNEL_PINNED_MESSAGE = 107
        const val RECIPIENTS_BLACKLISTED = 108;
        const val RECIPIENTS_WHITELISTED = 109;
        const val RECIPIENTS_CHANGE_ROLE = 110;
        const val CHANNEL_CHANGE_DESCRIPTION = 111;
        const val SYSTEM = 112;
        const val CALL = 200
        const val PAYMENT = 300
    }

    /**
     * These actions are not fields of the message; the enum only lists them, including cancel.
     */
    enum class MessageAction {
        typing,
        recordingVideo,
        recordingAudio,
        uploadingVideo,
        uploadingAudio,
        uploadingImage,
        uploadingDocument,
        geoLocation,
        choosingContact,
        cancel,
    }

    /**
     * A status list kept beside the message fields, not stored in any field of this class.
     */
    enum class MessageStatus {
        UNSENT,
        NEW,
        DELIVERED,
        SEEN,
        ERROR
    }
}
