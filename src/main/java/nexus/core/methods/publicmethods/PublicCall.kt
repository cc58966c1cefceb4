/*
 * Describes a call as it is sent over the network: a serializable record of the call's type,
 * state, timestamps and participants, plus the nested enums and classes that its fields, media
 * tracks and session messages use. Each participant may carry media tracks, and each track holds
 * an audio track, a video track, or both. The call reports video only from the first participant's
 * tracks. Participant updates are applied in place with merge, which copies status and billing
 * fields but keeps identity and contact data. Call duration comes from the connected and ended
 * timestamps.
 */
package nexus.core.methods.publicmethods

import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
class PublicCall(
        val id: String,
        val type: CallType,
        val channel: String? = null,
        val state: CallState,
        val participants: Array<CallParticipant>,
        val startedAt: Double,
        val endedAt: Double?,
        val connectedAt: Double?
) : NetworkObject() {

    /**
     * The entry `in` is written in backquotes because in is a Kotlin keyword; the entry's name is
     * still in.
     */
    enum class CallDirection {
        `in`,
        out
    }

    /**
     * Roles are plain string constants, so a participant's role can hold one of these or any other
     * string; isModerator compares the role against moderator.
     */
    object ParticipantRole {
        const val admin = "admin"
        const val participant = "participant"
        const val moderator = "moderator"
    }

    @Serializable
    data class CallParticipant(var id: String,
                          var state: ParticipantState = ParticipantState.INITIATED,
                          var direction: CallDirection = CallDirection.out,
                          var name: String? = null,
                          var phoneNumber: String? = null,
                          var accountID: String? = null,
                          var role: String? = null,
                          var video: Boolean? = null,
                          var profilePlanID: String? = null,
                          var profilePlanServiceID: String? = null,
                          var rate: Int? = null,
                          var currency: Currency? = null,
                          var tracks: Array<Track>? = null
    ): NetworkObject() {

        /**
         * Sets phoneNumber from number and also sets accountID, leaving name and all later fields
         * null. A call with just two strings picks the next constructor instead, because this one
         * needs three arguments.
         */
        constructor(id: String, number: String, accountId: String?) : this(id, ParticipantState.INITIATED, CallDirection.out, null, number, accountId)
        /**
         * Sets accountID and the video flag while phoneNumber stays null.
         */
        constructor(id: String, accountId: String, video: Boolean = false) : this(id, ParticipantState.INITIATED, CallDirection.out, null, null, accountId, null, video)

        /**
         * Overwrites status, role, direction and billing fields with the values from participant,
         * nulls included. The id, name, phone number, account, video flag and tracks keep their
         * current values.
         */
        fun merge(participant: CallParticipant) {
            role = participant.role
            direction = participant.direction
            state = participant.state
            profilePlanID = participant.profilePlanID
            profilePlanServiceID = participant.profilePlanServiceID
            rate = participant.rate
            currency = participant.currency
        }

        fun isModerator() = this.role == ParticipantRole.moderator
    }

    enum class ParticipantState {
        CREATED,
        INITIATED,
        RINGING,
        CONNECTING,
        CONNECTED,
        ONHOLD,
        ENDED,
        REMOVED
    }

    /**
     * Looks only at the first participant. It returns true when any of that participant's tracks
     * has a non-null video track, and false when there are no participants or no tracks.
     */
    fun isVideo() = participants.firstOrNull()?.tracks?.firstOrNull { it.video != null } != null

    /**
     * Both timestamps are cut to whole numbers before the subtraction, and the difference is
     * divided by 1000. For example, connectedAt 5000.9 and endedAt 125000.2 give 120000 / 1000 =
     * 120. A missing timestamp or a difference of zero or less gives 0.
     */
    fun callTimeSec() = if (endedAt is Double && connectedAt is Double) {
        val callTimeMS = endedAt.toLong() - connectedAt.toLong();
        if (callTimeMS > 0) callTimeMS / 1000 else 0L
    } else 0

    enum class ByeCause {
        BUSY,
        DECLINE,
        ANSWERED_SOMEWHERE_ELSE,
        NO_ANSWER,
        HANG_UP,
        SERVER_ERROR,
        BILLING_REJECTED
    }

    @Serializable
    class Geo(val latitude: Double, val longitude: Double) : NetworkObject()

    enum class AudioState {
        inactive,
        onHold,
        active,
        muted,
        talking
    }

    enum class VideoState {
        active,
        paused,
        inactive
    }

    enum class AudioSource {
        microphone,
        music,
        file,
        generic
    }

    enum class VideoSource {
        tv,
        camera,
        frontCamera,
        backCamera,
        screen,
        generic
    }


    class VideoSize(val width: Int, val height: Int) {
        companion object {
            fun Custom(w: Int, h: Int): VideoSize {
                return VideoSize(w, h)
            }

            val _240p = VideoSize(426, 240)
            val _360p = VideoSize(640, 360)
            val _480p = VideoSize(854, 480)
            val _720p = VideoSize(1280, 720)
            val _1080p = VideoSize(1920, 1080)
            val _1440p = VideoSize(2560, 1440)
            val _2160p = VideoSize(3840, 2160)
        }

        /**
         * Ranks the preset sizes from 0 for 426x240 up to 6 for 3840x2160 by comparing width and
         * height values, so Custom(1280, 720) also ranks 3. Any other size ranks 7 and sorts after
         * every preset.
         */
        val sortOrder: Int
            get() {
                return if (width == 426 && height == 240) {
                    0
                } else if (width == 640 && height == 360) {
                    1
                } else if (width == 854 && height == 480) {
                    2
                } else if (width == 1280 && height == 720) {
                    3
                } else if (width == 1920 && height == 1080) {
                    4
                } else if (width == 2560 && height == 1440) {
                    5
                } else if (width == 3840 && height == 2160) {
                    6
                } else 7
            }
    }

    @Serializable
    class SDP(val sdp: String, val type: SDPType) : NetworkObject()

    enum class SDPType {
        offer,
        answer,
        prAnswer
    }

    /**
     * Carries one ICE candidate line with the index of the media section it belongs to and an
     * optional media id.
     */
    @Serializable
    class IceCandidate(val sdp: String, val sdpMLineIndex: Int, val sdpMid: String? = null) : NetworkObject()

    enum class CallState {
        created,
        active,
        ended
    }

    /**
     * Either track may be null, and isVideo counts a track as video only when video is not null.
     */
    class Track(val audio: AudioTrack?, val video: VideoTrack?) : NetworkObject()

    class AudioTrack(var id: String,
                     var endpointID: String,
                     var streamID: String,
                     var source: AudioSource,
                     var state: AudioState) : NetworkObject()

    class VideoTrack(var id: String,
                     var endpointID: String,
                     var streamID: String,
                     var source: VideoSource,
                     var size: VideoSize,
                     var state: VideoState) : NetworkObject()

    enum class CallType {
        conference,
        peer2peer,
        peer2PSDN,
        PSDN2peer
    }
}
