package nexus.call.helpers

import nexus.core.methods.publicmethods.PublicCall

fun PublicCall.Track.isAudio() = this.audio != null
fun PublicCall.Track.isVideo() = this.video != null
fun PublicCall.Track.isScreen() = this.video?.source == PublicCall.VideoSource.screen

/**
 * Returns the audio id when present, else the video id. Despite the nullable type it never returns
 * null; it throws when both ids are missing.
 */
fun PublicCall.Track.getTrackId(): String? = this.audio?.id ?: this.video?.id ?: throw Exception("invalid track, trackId not found")

/**
 * Chosen by which stream exists, not by id, so it returns null if that stream's endpointID is
 * null.
 */
@Throws(Exception::class)
fun PublicCall.Track.getEndpointId(): String? = if (this.audio != null) this.audio!!.endpointID else if (this.video != null) this.video!!.endpointID else throw Exception("invalid track, endpointId not found")

val PublicCall.CallParticipant.audioState: PublicCall.AudioState
    get() {
        return this.tracks?.firstOrNull { it.isAudio() }?.audio?.state ?: PublicCall.AudioState.inactive
    }
val PublicCall.CallParticipant.videoState: PublicCall.VideoState
    get() {
        // Screen tracks also count as video, so this may report a screen share's state.
        return this.tracks?.firstOrNull { it.isVideo() }?.video?.state ?: PublicCall.VideoState.inactive
    }
val PublicCall.CallParticipant.screenState: PublicCall.VideoState
    get() {
        return this.tracks?.firstOrNull { it.isScreen() }?.video?.state ?: PublicCall.VideoState.inactive
    }
