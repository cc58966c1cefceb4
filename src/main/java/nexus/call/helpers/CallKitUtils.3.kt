package nexus.call.helpers

import kotlinx.coroutines.launch
import nexus.call.CallManager
import nexus.core.controllers.getAccount
import nexus.core.methods.account.SyncSettingsNotify
import org.webrtc.PeerConnection

// Reloads the account on the manager's scope and pushes it into the matching call participant.
fun CallManager.updateCallInfo(callId: String, accountId: String) {
    scope.launch {
        // Runs asynchronously; if the account or call is not found, nothing changes and no event
        // fires.
        getAccount(core).getAccountByIdSync(accountId)?.let { account ->
            lookupCall(callId)?.let { call ->
                val participant =
                    call.participants.firstOrNull { it.account?.accountId == accountId }
                // If no participant has this accountId, the reloaded account is dropped.
                if (participant != null) {
                    participant.account = account
                    // Only the updated participant is reported, not the whole list.
                    uiDelegate?.callParticipantsEvent(call, listOf(participant))
                }
            }
        }
    }
}

fun CallManager.updateConfig(voip: SyncSettingsNotify.WebRTCSettings) {
    val rtcConfiguration = PeerConnection.RTCConfiguration(ArrayList<PeerConnection.IceServer>())
    for (ice in voip.iceServers) {
        val iceServer =
            PeerConnection.IceServer.builder(ice.url.asList())
        // A null password or username leaves the builder's default.
        if (ice.credentials != null) {
            iceServer.setPassword(ice.credentials)
        }
        if (ice.username != null) {
            iceServer.setUsername(ice.username)
        }
        // Policy 1 skips certificate checks; any other or missing value requests them.
        if (ice.tlsCERTPolicy == 1) {
            iceServer.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_INSECURE_NO_CHECK)
        } else {
            iceServer.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
        }

        rtcConfiguration.iceServers.add(iceServer.createIceServer())
    }

    // Each int is a declaration-order index into the enum, so 0 picks the first constant; a value
    // outside 0 until values().size throws and aborts the whole update.
    rtcConfiguration.tcpCandidatePolicy =
        PeerConnection.TcpCandidatePolicy.values()[voip.tcpCandidatePolicy]

    rtcConfiguration.bundlePolicy =
        PeerConnection.BundlePolicy.values()[voip.bundlePolicy]

    rtcConfiguration.rtcpMuxPolicy =
        PeerConnection.RtcpMuxPolicy.values()[voip.rtcpMuxPolicy]

    rtcConfiguration.continualGatheringPolicy =
        PeerConnection.ContinualGatheringPolicy.values()[voip.continualGatheringPolicy]

    rtcConfiguration.maxIPv6Networks = voip.maxIPv6Networks

    rtcConfiguration.iceTransportsType =
        PeerConnection.IceTransportsType.values()[voip.iceTransportPolicy]

    rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.values()[voip.sdpSemantics]

    rtcConfiguration.candidateNetworkPolicy =
        PeerConnection.CandidateNetworkPolicy.values()[voip.candidateNetworkPolicy]

    rtcConfiguration.iceConnectionReceivingTimeout = voip.iceConnectionReceivingTimeout

    rtcConfiguration.iceBackupCandidatePairPingInterval =
        voip.iceBackupCandidatePairPingInterval

    rtcConfiguration.iceCandidatePoolSize = voip.iceCandidatePoolSize

    rtcConfiguration.pruneTurnPorts = voip.shouldPruneTurnPorts

    rtcConfiguration.presumeWritableWhenFullyRelayed =
        voip.shouldPresumeWritableWhenFullyRelayed
    rtcConfiguration.activeResetSrtpParams = voip.activeResetSrtpParams
    rtcConfiguration.disableIPv6OnWifi = voip.disableIPV6OnWiFi

    // Assigned last, so an index that throws above leaves the previous config in place.
    config = rtcConfiguration
}
