/*
 * Holds the client-side state of one call participant: identity, role and billing fields, the
 * signalling track list, WebRTC media tracks, and local pin and mute flags. mergeNew loads the
 * signalling fields from a PublicCall.CallParticipant, and merge loads them from another
 * CallMemberObject; neither touches the WebRTC tracks or the flags. copy gives a separate object
 * with its own track list. The top-level extensions classify a track by whether its audio or video
 * part is set.
 */
package nexus.call.helpers

import java.util.Locale
import java.util.UUID
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject
import nexus.core.util.Currency
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class CallMemberObject(
    var  id:String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
    var  number:String? = null,
    var account: AccountObject? = null,
    var hasVideo: Boolean = false
){
    var role:String? = null
    var state: PublicCall.ParticipantState? = null
    var direction: PublicCall.CallDirection? = null
    var planId: String? = null
    var serviceId: String? = null
    var rate: Int? = null
    var currency:Currency? = null

    var tracks: ArrayList<PublicCall.Track> = arrayListOf()
    var videoTrack: VideoTrack? = null
    var audioTrack: AudioTrack? = null

    var isPinned = false
    var isAudioMuted = false
    var isVideoMuted = false

    fun getAudio(): PublicCall.AudioState? {
        return tracks.firstOrNull { it.isAudio() }?.audio?.state
    }

    /**
     * isVideo also matches screen tracks, so with tracks [screen, camera] this returns the screen
     * track's state.
     */
    fun getVideo(): PublicCall.VideoState? {
        return tracks.firstOrNull { it.isVideo() }?.video?.state
    }

    fun getScreen(): PublicCall.VideoState? {
        return tracks.firstOrNull { it.isScreen() }?.video?.state
    }

    /**
     * The comparison is case-sensitive, and a null role gives false.
     */
    fun isModerator(): Boolean = role == "moderator"


    fun mergeNew(participant: PublicCall.CallParticipant) {
        role = participant.role
        direction = participant.direction
        state = participant.state
        planId = participant.profilePlanID
        serviceId = participant.profilePlanServiceID
        rate = participant.rate
        currency = participant.currency

        hasVideo = participant.video == true

        // A null track list leaves the current tracks in place.
        participant.tracks?.let {
            tracks = ArrayList(it.toList())
        }
    }

    /**
     * Overwrites each signalling field, nulls included, and takes the same tracks list instance as
     * update.
     */
    fun merge(update: CallMemberObject) {
        role = update.role
        direction = update.direction
        state = update.state
        planId = update.planId
        serviceId = update.serviceId
        rate = update.rate
        currency = update.currency
        tracks = update.tracks

        hasVideo = update.hasVideo
    }

    fun copy(): CallMemberObject {
        val clonedCurrentParticipant = CallMemberObject(id,number,account)

        clonedCurrentParticipant.role = role
        clonedCurrentParticipant.direction = direction
        clonedCurrentParticipant.state = state
        clonedCurrentParticipant.planId = planId
        clonedCurrentParticipant.serviceId = serviceId
        clonedCurrentParticipant.rate = rate
        clonedCurrentParticipant.currency = currency

        // A new list keeps adds or removes on one object from reaching the other, though the Track
        // elements stay shared.
        clonedCurrentParticipant.tracks = arrayListOf()
        clonedCurrentParticipant.tracks.addAll(tracks)

        clonedCurrentParticipant.videoTrack = videoTrack
        clonedCurrentParticipant.audioTrack = audioTrack

        clonedCurrentParticipant.isPinned = isPinned
        clonedCurrentParticipant.isAudioMuted = isAudioMuted
        clonedCurrentParticipant.isVideoMuted = isVideoMuted
        clonedCurrentParticipant.hasVideo = hasVideo

        return clonedCurrentParticipant
    }

}

fun PublicCall.Track.isAudio() = this.audio != null
fun PublicCall.Track.isVideo() = this.video != null
fun PublicCall.Track.isScreen() = this.video?.source == PublicCall.VideoSource.screen

/**
 * Falls back to the video id when audio is missing or has a null id, and throws only when neither
 * gives an id.
 */
fun PublicCall.Track.getTrackId(): String? = this.audio?.id ?: this.video?.id ?: throw Exception("invalid track, trackId not found")

@Throws(Exception::class)
fun PublicCall.Track.getEndpointId(): String? = if (this.audio != null) this.audio!!.endpointID else if (this.video != null) this.video!!.endpointID else throw Exception("invalid track, endpointId not found")

val PublicCall.CallParticipant.audioState: PublicCall.AudioState
    get() {
        // A null track list, no audio track or a null state all give inactive.
        return this.tracks?.firstOrNull { it.isAudio() }?.audio?.state ?: PublicCall.AudioState.inactive
    }
val PublicCall.CallParticipant.videoState: PublicCall.VideoState
    get() {
        return this.tracks?.firstOrNull { it.isVideo() }?.video?.state ?: PublicCall.VideoState.inactive
    }
val PublicCall.CallParticipant.screenState: PublicCall.VideoState
    get() {
        return this.tracks?.firstOrNull { it.isScreen() }?.video?.state ?: PublicCall.VideoState.inactive
    }
