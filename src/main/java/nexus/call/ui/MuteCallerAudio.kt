/*
 * Passes the caller's audio tracks as the third argument of the call object's modifyParticipants,
 * with null for every other argument.
 */
package nexus.call.ui

import nexus.call.helpers.CallMemberObject
import nexus.call.helpers.isAudio
import nexus.core.methods.publicmethods.PublicCall

suspend fun muteCallerAudio(activity: CallActivity, caller: CallMemberObject) {
    with(activity) {

        // Only tracks where isAudio holds are kept, and each one's audio is force-unwrapped.
        callObject.modifyParticipants(
            null, null, caller.tracks.asSequence().filter(PublicCall.Track::isAudio).map { it.audio!! }
                .toList<PublicCall.AudioTrack>().toTypedArray(), null, null)
    }
}
