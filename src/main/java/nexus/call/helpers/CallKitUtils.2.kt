package nexus.call.helpers

import androidx.appcompat.app.AppCompatActivity
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.requests.AnswerRequest
import nexus.call.methods.requests.ConferenceCreateRequest
import nexus.call.methods.requests.InviteCancelRequest
import nexus.call.methods.requests.InviteReceivedRequest
import nexus.call.methods.requests.JoinRequest
import nexus.call.methods.requests.P2PCreateRequest
import nexus.call.methods.requests.PSTNCreateRequest
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger
import java.util.UUID

/**
 * Call handling extension functions for CallManager.
 */

// ============================================
// RECEIVING CALLS
// ============================================

suspend fun CallManager.callReceived(call: NexusCall, publicCall: PublicCall) {
    val params = InviteReceivedRequest.Params(callId = publicCall.id, endpointId = call.endpointId)
    val response = core.network.request(InviteReceivedRequest(params = params))

    // The invite state decides the path. A ringing state shows the incoming call, a connecting,
    // connected or held state means another endpoint took it, and a removed or ended state ends it
    // normally. A null or other state does nothing here.
    when (response.result?.state) {
        PublicCall.ParticipantState.CREATED,
        PublicCall.ParticipantState.INITIATED,
        PublicCall.ParticipantState.RINGING -> {

            startPingCall(call)

            // Participants that have already ended are dropped before they become members.
            val participants = response.result!!.participants.filter {
                it.state != PublicCall.ParticipantState.ENDED
            }

            // Only the second element of the returned pair is used, as this call's member list.
            val members = getMembers(call, participants, publicCall.channel).second

            when (publicCall.type) {
                // One-to-one types record the other party's account id. If every member is the
                // current account or has no account id, the call info is left unchanged.
                PublicCall.CallType.peer2peer, PublicCall.CallType.peer2PSDN -> {
                    // The first member that is not the current account
                    val notMe = members.find {
                        it.account?.accountId != NCPCore.getInstance().currentAccount!!.accountId
                    }
                    notMe?.account?.accountId?.let { accountId ->
                        updateCallInfo(call.id, accountId)
                    }
                }
                else -> {}
            }

            call.participants = members
            play(call, SoundType.INCOMING)
            openCallView(call)
        }
        PublicCall.ParticipantState.CONNECTING,
        PublicCall.ParticipantState.CONNECTED,
        PublicCall.ParticipantState.ONHOLD -> {
            call.end(ByeNotify.DisconnectReason.answeredElsewhere)
        }
        PublicCall.ParticipantState.REMOVED,
        PublicCall.ParticipantState.ENDED -> {
            endCall(call, ByeNotify.DisconnectReason.normal, null)
        }
        else -> {}
    }

    // Errors are only logged, after the state switch. Ids 200, 201 and 202 go under the
    // not-available tag and every other id under TAG, both after the general log line.
    response.error?.let { error ->
        Logger.log("CallManager:callReceived", error)
        when (error.id) {
            200, 201, 202 -> Logger.log("CallManager:callNotAvailable", error)
            else -> Logger.log(TAG, error)
        }
    }
}

// ============================================
// CREATING CALLS
// ============================================

suspend fun CallManager.createP2PCall(
    participants: List<String>,
    video: Boolean,
    align: String,
    identities: List<String>
): NexusCall? {
    // Returns null when the request throws or when the response has no result.
    return try {
        val params = P2PCreateRequest.Params(
            contactId = participants.firstOrNull() ?: "",
            displayName = participants.firstOrNull() ?: "",
            align = align
        )
        
        val response = core.network.request(P2PCreateRequest(params = params))
        response.result?.let { result ->
            val call = NexusCall(
                id = result.callId,
                endpointId = result.endpointId,
                localParticipant = result.participant,
                video = video,
                incoming = false,
                uuid = UUID.randomUUID().toString(),
                type = CallKitHelperUtils.CallType.Direct,
                status = CallKitHelperUtils.CallStatus.Outgoing
            )
            
            val contactId = participants.firstOrNull() ?: ""
            call.initCall(
                participants = arrayListOf(contactId),
                address = contactId,
                displayName = contactId,
                info = mapOf<String, Any>("identities" to identities)
            )
            
            // The call is registered with the manager before it starts.
            addCall(call)
            
            // The activity is null when there is no controller or the current type is not an
            // AppCompatActivity, and start still runs.
            val activity = CallController.getInstance()?.getCurrentMediaCallType() as? AppCompatActivity
            call.start(activity)
            
            call
        }
    } catch (e: Exception) {
        Logger.log("CallManager:createP2PCall", e, false)
        null
    }
}

suspend fun CallManager.createPSTNCall(
    participants: List<String>,
    video: Boolean,
    align: String,
    identities: List<String>
): NexusCall? {
    return try {
        val params = PSTNCreateRequest.Params(
            contactId = participants.firstOrNull() ?: "",
            displayName = participants.firstOrNull() ?: "",
            align = align
        )
        
        val response = core.network.request(PSTNCreateRequest(params = params))
        response.result?.let { result ->
            val call = NexusCall(
                id = result.callId,
                endpointId = result.endpointId,
                localParticipant = result.participant,
                video = video,
                incoming = false,
                uuid = UUID.randomUUID().toString(),
                type = CallKitHelperUtils.CallType.PSTN,
                status = CallKitHelperUtils.CallStatus.Outgoing
            )
            
            val contactId = participants.firstOrNull() ?: ""
            call.initCall(
                participants = arrayListOf(contactId),
                address = contactId,
                displayName = contactId,
                info = mapOf<String, Any>("identities" to identities)
            )
            
            addCall(call)
            
            val activity = CallController.getInstance()?.getCurrentMediaCallType() as? AppCompatActivity
            call.start(activity)
            
            call
        }
    } catch (e: Exception) {
        Logger.log("CallManager:createPSTNCall", e, false)
        null
    }
}

suspend fun CallManager.createConferenceCall(
    participants: List<String>,
    media: List<String>,
    align: String,
    identities: List<String>
): NexusCall? {
    return try {
        // A connected call that is not a conference blocks a new conference call
        val existingCall = calls.firstOrNull { it.connected }
        // Only the first connected call is checked. When it is itself a conference, creation goes
        // on.
        if (existingCall != null) {
            if (existingCall.type != CallKitHelperUtils.CallType.Conference) {
                return null
            }
        }
        
        val params = ConferenceCreateRequest.Params(
            contactId = participants.firstOrNull() ?: "",
            displayName = participants.firstOrNull() ?: "",
            align = "horizontal",
            media = media
        )
        
        val response = core.network.request(ConferenceCreateRequest(params = params))
        response.result?.let { result ->
            val video = media.joinToString(",").contains("video")
            
            val call = NexusCall(
                id = result.callId,
                endpointId = result.endpointId,
                localParticipant = result.participant,
                video = video,
                incoming = false,
                uuid = UUID.randomUUID().toString(),
                type = CallKitHelperUtils.CallType.Conference,
                status = CallKitHelperUtils.CallStatus.Outgoing
            )
            
            call.initCall(
                participants = arrayListOf(),
                address = "",
                displayName = "Conference",
                info = mapOf<String, Any>("identities" to identities)
            )
            
            addCall(call)
            
            val activity = CallController.getInstance()?.getCurrentMediaCallType() as? AppCompatActivity
            call.start(activity)
            
            call
        }
    } catch (e: Exception) {
        Logger.log("CallManager:createConferenceCall", e, false)
        null
    }
}

// ============================================
// CALL ACTIONS
// ============================================

suspend fun CallManager.answer(call: NexusCall, video: Boolean) {
    // Members are cleared and the state is set to Connecting before the request. An exception
    // below is only logged and leaves the call in that state.
    call.participants = arrayListOf<CallMemberObject>()
    call.state = NexusCall.CallState.Connecting
    
    try {
        startPingCall(call)
        
        val params = AnswerRequest.Params(callId = call.id, reason = null, accept = true)
        val response = core.network.request(AnswerRequest(params = params))
        
        // Every error stops the answer path here. Ids 404, 200, 201 and 202 also end the call as
        // notFound.
        response.error?.let { error ->
            answer(call)
            Logger.log("NexusCall:answer", error, false)
            when (error.id) {
                404, 200, 201, 202 -> {
                    endCall(call, ByeNotify.DisconnectReason.notFound, null)
                }
            }
            return
        }
        
        response.result?.let { result ->
            val publicCall = PublicCall(
                _id = result.callId,
                align = "",
                password = "",
                type = if (call.type == CallKitHelperUtils.CallType.Conference) {
                    PublicCall.CallType.sfu
                } else {
                    PublicCall.CallType.peer2peer
                },
                moderator = result.moderator,
                serverUrl = result.serverUrl,
                participants = result.participants,
                localParticipantId = result.participant.participantId,
                localParticipantEndpointId = result.participant.endpointId
            )
            
            // Non-conference calls cancel the ring timer and show the controller without caching.
            // Conference calls are saved to the cache first.
            if (call.type != CallKitHelperUtils.CallType.Conference) {
                publicCall.let { 
                    cancelRingTimer(call)
                    Logger.log("NexusCall:answer", null, false)
                    showCallController(call = call, publicCall = it, video = video)
                } ?: endCall(call, ByeNotify.DisconnectReason.normal, null)
                return
            }
            
            NCPCore.getInstance().cache?.saveCall(publicCall)
            showCallController(call = call, publicCall = publicCall, video = video)
        }
    } catch (e: Exception) {
        Logger.log("CallManager:answer", e, false)
    }
}

suspend fun CallManager.connectCall(call: NexusCall, publicCall: PublicCall) {
    // connected is reset to false before the provider is set. connect runs only when the call has
    // a participant list.
    cancelRingTimer(call)
    call.publicCall = publicCall
    call.connected = false
    setProvider(call)
    call.participants?.let { participants ->
        call.connect(arrayListOf(), participants)
    }
}

suspend fun CallManager.requestJoin(call: NexusCall) {
    val params = JoinRequest.Params(callId = call.id, endpointId = call.endpointId)
    val response = core.network.request(JoinRequest(params = params))
    
    // 322 ends every call, and 205 queues the end with the call's last reason. 409 ends this call.
    // Any other id removes a conference through the socket and ends other call types.
    response.error?.let { error ->
        when (error.id) {
            322 -> endAll()
            205 -> addPendingEndCall(call, call.lastReason)
            409 -> end(call, ByeNotify.DisconnectReason.normal, error)
            else -> {
                if (call.type == CallKitHelperUtils.CallType.Conference) {
                    delCallFromSocket(call)
                } else {
                    end(call, ByeNotify.DisconnectReason.normal, error)
                }
            }
        }
        return
    }
    
    response.result?.let { result ->
        participants = arrayListOf(result.participants.find { 
            it.participantId == result.participant.participantId 
        } ?: result.participant)
        
        val publicCall = PublicCall(
            _id = result.callId,
            serverUrl = result.serverUrl,
            participants = result.participants,
            localParticipantId = result.participant.participantId,
            localParticipantEndpointId = result.participant.endpointId
        )
        connectCall(call, publicCall)
    }
}

suspend fun CallManager.closeCall(call: NexusCall) {
    cancelRingTimer(call)
    closeCallView(call)
}

fun CallManager.resetCallData(call: NexusCall) {
}

suspend fun CallManager.reject(call: NexusCall) {
    val params = AnswerRequest.Params(callId = call.id, reason = "decline", accept = false)
    val response = core.network.request(AnswerRequest(params = params))
    
    // Only a failed decline ends the call here, reported as requestTimeout.
    response.error?.let { error ->
        endCall(call, ByeNotify.DisconnectReason.requestTimeout, error)
    }
}

suspend fun CallManager.cancel(call: NexusCall) {
    val params = InviteCancelRequest.Params(callId = call.id)
    val response = core.network.request(InviteCancelRequest(params = params))
    
    // Only a failed cancel ends the call here, reported as requestTimeout.
    response.error?.let { error ->
        endCall(call, ByeNotify.DisconnectReason.requestTimeout, error)
    }
}

// ============================================
// CALL MEMBER INFO
// ============================================

fun CallManager.findMemberInfoByContactId(accountId: String): CallMemberObject? {
    // Searches the members of all calls and returns the first match, or null when no member has
    // that account id.
    return calls.flatMap { it.participants }.find { it.account?.accountId == accountId }
}

// ============================================
// HELPERS
// ============================================


fun CallMemberObject.getIsConferenceOrGroup(): Boolean = 
    chatType == "group" || chatType == "conference"
