package nexus.call.helpers

import android.content.Context
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.voiceengine.WebRtcAudioManager
import org.webrtc.voiceengine.WebRtcAudioRecord
import org.webrtc.voiceengine.WebRtcAudioTrack
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * Builds the model for a call received from the server. It throws Exception(notSupportedCallType)
 * when a two-party call has no other participant, or when a conference has no channel. It requires
 * currentAccount to be non-null.
 */
internal fun CallManager.fillCallModel(callModel: NexusCall,
                                       call: PublicCall,
                                       config: PeerConnection.RTCConfiguration,
                                       pcFactory: PeerConnectionFactory,
                                       delegate: PeerDelegate): NexusCall {
    // find endpointId
    var endpointId: EndpointID? = call.participants.find { it.accountID == NCPCore.getInstance().currentAccount!!.accountId }?.id
    if (endpointId == null){
        // The current account is not among the participants, so a random endpoint ID is used.
        // Locale.ROOT keeps the uppercase form the same whatever the device locale.
        endpointId = UUID.randomUUID().toString().toUpperCase(Locale.ROOT)
    }

    // make call object
    val participants = mutableListOf<CallMemberObject>()
    val type: CallType = when (call.type){
        PublicCall.CallType.peer2peer -> {
            // The first participant whose accountID differs from ours is taken. A participant with
            // a null accountID also matches, and the accountID!! below then throws.
            val callParticipant = call.participants.find {
                it.accountID != NCPCore.getInstance().currentAccount!!.accountId
            }
            if (callParticipant != null){
                participants.add(CallMemberObject(endpointId,
                        null,
                        AccountObject(NCPCore.getInstance().currentAccount!!.accountId)))
                participants.add(CallMemberObject(endpointId,
                        null,
                        AccountObject(callParticipant.accountID!!)))
                CallType.Peer2Peer(AccountObject(NCPCore.getInstance().currentAccount!!.accountId),
                        callParticipant.video == true,
                        callParticipant.name)
            } else {
                val error = CallActionError.notSupportedCallType.toString()
                throw Exception(error)
            }
        }
        PublicCall.CallType.peer2PSDN -> {
            val callParticipant = call.participants.find {
                it.accountID != NCPCore.getInstance().currentAccount!!.accountId
            }
            if (callParticipant != null){
                participants.add(CallMemberObject(endpointId,
                        null,
                        AccountObject(NCPCore.getInstance().currentAccount!!.accountId)))
                participants.add(CallMemberObject(endpointId,
                        callParticipant.phoneNumber,
                        AccountObject(callParticipant.accountID!!)))
                // Peer2PSDN needs the remote phone number, so a participant without one throws
                // here.
                CallType.Peer2PSDN(callParticipant.phoneNumber!!, null, null, null, null, null)
            } else {
                val error = CallActionError.notSupportedCallType.toString()
                throw Exception(error)
            }
        }
        PublicCall.CallType.PSDN2peer -> {
            val callParticipant = call.participants.find {
                it.accountID != NCPCore.getInstance().currentAccount!!.accountId
            }
            if (callParticipant != null){
                participants.add(CallMemberObject(endpointId,
                        null,
                        AccountObject(NCPCore.getInstance().currentAccount!!.accountId)))
                participants.add(CallMemberObject(endpointId,
                        callParticipant.phoneNumber,
                        AccountObject(callParticipant.accountID!!)))
                CallType.PSDN2Peer(call)
            } else {
                val error = CallActionError.notSupportedCallType.toString()
                throw Exception(error)
            }
        }
        PublicCall.CallType.conference -> {
            // TODO fill participants for call model in Conferences
            if (call.channel == null){
                val error = CallActionError.notSupportedCallType.toString()
                throw Exception(error)
            }
            // Only the local member is added for conferences.
            participants.add(CallMemberObject(endpointId,
                    null,
                    AccountObject(NCPCore.getInstance().currentAccount!!.accountId)))
            CallType.Conference(call.channel!!, null)
        }
    }

    // make peer connection and add to model
    val peerConnection = pcFactory.createPeerConnection(config, MediaConstraints(), delegate)!!

    // make initial state object
    val state: CallState
    // Only ended maps to ended. created, active and any other server state start as initiated.
    when(call.state){
        PublicCall.CallState.created, PublicCall.CallState.active -> {
            state = CallState.initiated
        }
        PublicCall.CallState.ended -> {
            state = CallState.ended
        }
        else -> {
            state = CallState.initiated
        }
    }

    // fill call model
    callModel.endpointId = endpointId
    callModel.serverId = call.id
    callModel.peerConnection = peerConnection
    callModel.type = type
    callModel.state = state
    // This is set to true for every call type this function builds.
    callModel.incoming = true
    callModel.participants = participants
    callModel.peerDelegate = delegate

    return callModel
}

// region actor
internal fun CallManager.getActor(): SendChannel<CallMessage> = scope.actor<CallMessage>(Dispatchers.IO) {
    for (msg in channel) {
        handleMessage(msg)
    }
}
// endregion

// region audio
internal fun CallManager.createLegacyAudioDevice(context: Context): AudioDeviceModule {
    // These static setters change process-wide audio settings, so they also affect audio created
    // later, not just this module.
    if (!parameters.useOpenSLES) {
        Logger.log(TAG, "Disable OpenSL ES audio even if device supports it")
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true)
    } else {
        Logger.log(TAG, "Allow OpenSL ES audio if device supports it")
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false)
    }
    if (parameters.disableBuiltInAEC) {
        Logger.log(TAG, "Disable built-in AEC even if device supports it")
        // Passing true makes WebRTC use its own software echo canceller in place of the device's
        // built-in one.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
    } else {
        Logger.log(TAG, "Enable built-in AEC if device supports it")
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false)
    }
    if (parameters.disableBuiltInNS) {
        Logger.log(TAG, "Disable built-in NS even if device supports it")
        // Passing true likewise selects WebRTC's software noise suppressor over the built-in one.
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
    } else {
        Logger.log(TAG, "Enable built-in NS if device supports it")
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false)
    }
    // Record and playback errors are only logged, so they never reach the caller or stop the call.
    WebRtcAudioRecord.setErrorCallback(object : WebRtcAudioRecord.WebRtcAudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioRecordInitError: $errorMessage")
        }

        override fun onWebRtcAudioRecordStartError(errorCode: WebRtcAudioRecord.AudioRecordStartErrorCode, errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioRecordStartError: $errorCode. $errorMessage")
        }

        override fun onWebRtcAudioRecordError(errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioRecordError: $errorMessage")
        }
    })
    WebRtcAudioTrack.setErrorCallback(object : WebRtcAudioTrack.ErrorCallback {
        override fun onWebRtcAudioTrackInitError(errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioTrackInitError: $errorMessage")
        }

        override fun onWebRtcAudioTrackStartError(errorCode: WebRtcAudioTrack.AudioTrackStartErrorCode, errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioTrackStartError: $errorCode. $errorMessage")
        }

        override fun onWebRtcAudioTrackError(errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioTrackError: $errorMessage")
        }
    })
    // The builder is used with its default settings.
    return JavaAudioDeviceModule.builder(context)
            .createAudioDeviceModule()
}
// endregion
