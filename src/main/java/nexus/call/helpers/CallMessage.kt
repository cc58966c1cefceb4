/*
 * Defines a closed set of call events, each a data class pairing a NexusCall with the payload it
 * needs: notification params, a PublicCall record, a WebRTC ICE state or nothing. Because the
 * parent is sealed, a `when` over a CallMessage can cover every case without an else branch.
 */
package nexus.call.helpers

import nexus.call.NexusCall
import nexus.call.methods.notifications.AnswerNotify
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.notifications.CandidateUpdateNotify
import nexus.call.methods.notifications.DeclinedNotify
import nexus.call.methods.notifications.MediaNegotiateNotify
import nexus.call.methods.notifications.UpdateNotify
import nexus.core.methods.publicmethods.PublicCall
import org.webrtc.PeerConnection

sealed class CallMessage {
    /**
     * Fields are var, so the generated equals and hashCode use whatever values the fields hold
     * when called.
     */
    data class CallAnswerNotify(var call: NexusCall, var params: AnswerNotify.Params): CallMessage()
    data class CallByeNotify(var call: NexusCall, var params: ByeNotify.Params): CallMessage()
    data class CallCandidateNotify(var call: NexusCall, var params: CandidateUpdateNotify.Params): CallMessage()
    data class CallConferenceNotify(var call: NexusCall, var params: PublicCall): CallMessage()
    data class CallDeclineNotify(var call: NexusCall, var params: DeclinedNotify.Params): CallMessage()
    data class CallEndpointNotify(var call: NexusCall, var params: UpdateNotify.Params): CallMessage()
    /**
     * Unlike the other cases, `call` here is the PublicCall record and the NexusCall sits in
     * `callModel`.
     */
    data class CallInviteNotify(var callModel: NexusCall, var call: PublicCall, var fromPush: Boolean): CallMessage()
    data class CallNegotiateNotify(var call: NexusCall, var params: MediaNegotiateNotify.Params): CallMessage()
    /**
     * This case, OnRenegotiationNeeded and SwitchCamera carry only the call, with no payload.
     */
    data class CreateNewCall(var call: NexusCall): CallMessage()
    /**
     * disconnectReason is nullable, so handlers must accept an end with no ByeNotify reason.
     */
    data class EndCall(var call: NexusCall, var disconnectReason: ByeNotify.DisconnectReason?): CallMessage()
    data class OnRenegotiationNeeded(var call: NexusCall): CallMessage()
    data class PeerConnectionDidChange(var call: NexusCall, var newState: PeerConnection.IceConnectionState): CallMessage()
    data class SwitchCamera(var call: NexusCall): CallMessage()
}
