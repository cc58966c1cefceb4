/*
 * Declares the callbacks through which a call reports state, errors, video tracks, participant
 * changes and its end to the user interface.
 */
package nexus.call.helpers

import java.util.ArrayList

import nexus.call.NexusCall
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.notifications.DeclinedNotify

import org.webrtc.VideoTrack

interface CallUiDelegate {

    fun callStateChanged(call: NexusCall)

    fun callChanged(call: NexusCall)

    fun callError(call: NexusCall, error: CallActionError?, closeView: Boolean)

    fun callLocalVideoTrack(call: NexusCall, track: VideoTrack?)

    /**
     * One callback covers both directions, so added or removed may be null, and endpoint names the
     * member involved.
     */
    fun callRemoteVideoTrack(call: NexusCall, added: VideoTrack?, removed: VideoTrack?, endpoint: CallMemberObject)

    fun callParticipantsUpdate(call: NexusCall, participants: ArrayList<CallMemberObject>)

    fun callParticipantsEvent(call: NexusCall, events: List<CallMemberObject>)

    fun callEnded(call: NexusCall, endpointId: String, endReason: ByeNotify.DisconnectReason?, declineReason: DeclinedNotify.DeclineReason?)
}
