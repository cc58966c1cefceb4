/*
 * Defines the closed set of call events and commands that call code passes around, each subclass
 * pairing the NexusCall it concerns with the data for that one step. Because the class is sealed,
 * a `when` over a CallAction can cover every subclass without an else branch, and adding a
 * subclass makes such checks incomplete. All properties are mutable vars, so a handler can change
 * an action's fields after it is created.
 */
package nexus.call.helpers

import nexus.call.NexusCall
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.notifications.DeclinedNotify
import nexus.core.methods.publicmethods.PublicCall

sealed class CallAction {
	class createCall (var call: NexusCall) : CallAction()
	
	class createConference (var call: NexusCall) : CallAction()
	
	class answer (
		var call: NexusCall,
		var audio: Boolean,
		var video: Boolean
	) : CallAction()
	
	/**
	 * disconnectReason is nullable, so an end action may carry no reason at all.
	 */
	class end (
		var call: NexusCall,
		var disconnectReason: ByeNotify.DisconnectReason?
	) : CallAction()
	
	class candidateReceived (
		var call: NexusCall,
		var endpointId: String,
		var add: Array<PublicCall.IceCandidate>,
		var remove: Array<PublicCall.IceCandidate>
	) : CallAction()
	
	/**
	 * Holds both an end reason and a decline reason; either or both may be null, so handlers must
	 * check each.
	 */
	class byeReceived (
		var call: NexusCall,
		var endpointId: String,
		var endReason: ByeNotify.DisconnectReason?,
		var declineReason: DeclinedNotify.DeclineReason?
	) : CallAction()
	
	class answerReceived (
		var call: NexusCall,
		var endpointId: String
	) : CallAction()
	
	/**
	 * The full list and the added and removed lists are each nullable and may arrive independently
	 * of one another.
	 */
	class updateReceived (
		var call: NexusCall,
		var participants: Array<PublicCall.CallParticipant>?,
		var added: Array<PublicCall.CallParticipant>?,
		var removed: Array<PublicCall.CallParticipant>?
	) : CallAction()
	
	class modify (
		var call: NexusCall,
		var action: ModifyActions
	) : CallAction()
	
	class info (
		var call: NexusCall,
		var dtmf: String?,
		var text: String?
	) : CallAction()
	
	/**
	 * Pairs the call with one CallActionError value describing why the step did not complete.
	 */
	class failed (
		var call: NexusCall,
		var error: CallActionError
	) : CallAction()
	
	class mediaNegotiate (
		var call: NexusCall
	) : CallAction()
	
	class mediaNegotiateReceived (
		var call: NexusCall,
		var sdp: PublicCall.SDP,
		var tracks: Array<PublicCall.Track>?
	) : CallAction()
	
	/**
	 * Every change field is optional; trackEndpointId alone has a default of null, so callers may
	 * leave it out.
	 */
	class modifyParticipants (
		var call: NexusCall,
		var kickAccountId: kotlin.String?,
		var addAccountIds: kotlin.Array<String>?,
		var muteAudioTracks: kotlin.Array<PublicCall.AudioTrack>?,
		var activeVideoTracks: kotlin.Array<PublicCall.VideoTrack>?,
		var pinnedEndpoints: kotlin.Array<String>?,
		var trackEndpointId: kotlin.String? = null
	) : CallAction()
}
