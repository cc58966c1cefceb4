/*
 * Receives WebRTC peer connection callbacks for one call and routes them into that call's state.
 * Callbacks that act on the call first resolve it with callManager.lookupCall(callId) and skip
 * their work when no call is found. ICE connection changes and renegotiation requests go as
 * CallMessage values to the call's callActor, launched on callManager.scope. ICE candidate
 * additions and removals pass through candidateAddRemove, which sends them or queues them on the
 * call depending on its sendIce flag. Remote video tracks are matched to participants and reported
 * to callManager.uiDelegate, while the remaining callbacks only log.
 */
package nexus.call.helpers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.core.util.Logger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * Every callback looks up the call by callId at the moment it fires, so assigning a new callId
 * redirects all later events to that call.
 */
class PeerDelegate(private val callManager: CallManager, var callId: String = "") :
    PeerConnection.Observer {

    override fun onAddStream(stream: MediaStream) {
        Logger.log("CallKit","peerConnection:addStream for call $callId")
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) {
        // Signaling states are only logged here, and no call state is changed.
        when (state) {
            PeerConnection.SignalingState.STABLE -> {
                Logger.log("CallKit", "peerConnection:RTCSignalingState = stable")
            }

            PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> {
                Logger.log("CallKit", "peerConnection:RTCSignalingState = haveLocalOffer")
            }

            PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER -> {
                Logger.log("CallKit", "peerConnection:RTCSignalingState = haveLocalPrAnswer")
            }

            PeerConnection.SignalingState.HAVE_REMOTE_OFFER -> {
                Logger.log("CallKit", "peerConnection:RTCSignalingState = haveRemoteOffer")
            }

            PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER -> {
            }

            PeerConnection.SignalingState.CLOSED -> {
                Logger.log("CallKit", "peerConnection:RTCSignalingState = closed")
            }
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        val call = callManager.lookupCall(callId)
        if (call != null) {
            // The state is not handled in this callback; it is handed to the call's actor as a
            // PeerConnectionDidChange message.
            callManager.scope.launch {
                call.callActor.send(CallMessage.PeerConnectionDidChange(call, state))
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Logger.log("CallKit", "onIceConnectionReceivingChange")
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        Logger.log("CallKit", "onIceGatheringChange")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        Logger.log("CallKit", "onIceCandidate")
        // Each new local candidate is handled in its own coroutine on the IO dispatcher, so this
        // callback returns without waiting for the send.
        val call = callManager.lookupCall(callId)
        call?.also { nexusCall ->
            CoroutineScope(Dispatchers.IO).launch {
                callManager.candidateAddRemove(nexusCall, candidate, null)
            }
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        Logger.log("CallKit", "onIceCandidatesRemoved")
        // Removals take the same path as additions, with add set to null and the whole array
        // passed as remove.
        val call = callManager.lookupCall(callId)
        call?.also { nexusCall ->
            CoroutineScope(Dispatchers.IO).launch {
                callManager.candidateAddRemove(nexusCall, null, candidates)
            }
        }
    }

    // Sends candidates right away once ICE sending is enabled, otherwise queues them on the call
    private suspend fun CallManager.candidateAddRemove(
        call: NexusCall,
        add: IceCandidate?,
        remove: Array<out IceCandidate>?
    ) {
        if (call.sendIce) {
            // When sendIce is set but serverId is null, the let block is skipped, so the
            // candidates are neither sent nor queued.
            call.serverId?.let { serverId ->
                val added = arrayListOf<IceCandidate>()
                add?.let { added.add(it) }
                // A single added candidate becomes a one-item added list and an empty removed
                // list; a removal of three candidates becomes an empty added list and a removed
                // list of those three.
                sendCandidates(serverId, call.endpointId, added, ArrayList(remove?.toList() ?: emptyList()))
            }
        } else {
            // Queued candidates accumulate on the call's addIceCandidates and removeIceCandidates
            // lists until something else reads them.
            add?.let { call.addIceCandidates.add(it) }
            remove?.let { call.removeIceCandidates.addAll(it) }
        }
    }

    override fun onRemoveStream(stream: MediaStream?) {
        Logger.log("CallKit", "onRemoveStream")
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        Logger.log("CallKit", "didOpenDataChannel")
    }

    override fun onRenegotiationNeeded() {
        Logger.log("CallKit", "onRenegotiationNeeded")
        val call = callManager.lookupCall(callId)
        // Renegotiation is not started here; an OnRenegotiationNeeded message is sent to the
        // call's actor on callManager.scope.
        call?.also { nexusCall ->
            callManager.scope.launch {
                nexusCall.callActor.send(
                    CallMessage.OnRenegotiationNeeded(
                        nexusCall
                    )
                )
            }
        }
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        super.onTrack(transceiver)
        val call = callManager.lookupCall(callId)
        // If the transceiver's mid has no entry in mediaMap, the callback returns without logging
        // or updating anything.
        call?.also { nexusCall ->
            val trackId = nexusCall.mediaMap[transceiver?.mid]?.trackID ?: return
            val kind = transceiver?.receiver?.track()?.kind()
            Logger.log("PeerConnection", "onTrack:Added:$kind trackId: $trackId")
            // The participant is found by searching each participant's tracks for the trackId that
            // mediaMap maps from the transceiver's mid; the first match wins.
            val index =
                nexusCall.participants.indexOfFirst { it.tracks.any { it.getTrackId() == trackId } }
            if (index == -1) {
                Log.e("PeerConnection", "onTrack:Endpoint not found: trackId: $trackId")
                return
            }
            val account = nexusCall.participants[index].account
            Logger.log("PeerConnection", "onTrack:$kind ${account?.displayName}")
            // Only video tracks are stored on the participant and reported to the UI, and every
            // other track kind falls through to the empty branch.
            when (transceiver?.receiver?.track()) {
                is VideoTrack -> {
                    nexusCall.participants[index].videoTrack = transceiver.receiver.track() as VideoTrack
                    // The new track goes in the second argument with null in the third, the
                    // reverse of the order used in onRemoveTrack.
                    callManager.uiDelegate?.callRemoteVideoTrack(
                        nexusCall,
                        nexusCall.participants[index].videoTrack,
                        null,
                        nexusCall.participants[index]
                    )
                }

                else -> {}
            }
        } ?: run {
            Log.e("PeerConnection", "onTrack: CALL 404 " + callId)
        }
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        super.onRemoveTrack(receiver)
        Logger.log("PeerConnection", "onRemoveTrack: ")
        // Handle remote peer removing tracks
        val call = callManager.lookupCall(callId)
        call?.also { nexusCall ->
            when (receiver?.track()) {
                is VideoTrack -> {
                    val index =
                        nexusCall.participants.indexOfFirst { it.videoTrack?.id() == receiver.track()?.id() }
                    if (index == -1) return
                    // The participant's videoTrack is cleared before the UI call, so the delegate
                    // sees the participant already without a video track.
                    nexusCall.participants[index].videoTrack = null
                    callManager.uiDelegate?.callRemoteVideoTrack(
                        nexusCall,
                        null,
                        receiver.track() as VideoTrack,
                        nexusCall.participants[index]
                    )
                }

                else -> {}
            }
        } ?: return
    }
}
