/*
 * Turns server call notifications into per-call work for CallManager, keyed by call id through
 * lookupCall. Each per-event handler launches a coroutine on scope, finds the call and either
 * sends a CallMessage to that call's callActor or runs performAction directly; unknown call ids
 * are dropped. callUpdates routes a batch of PublicCall snapshots into invite, participant-update
 * or end handling, then saves each one. handleNotifications is the other half: for each
 * CallMessage kind it runs the matching CallAction or participant update, and it reacts to ICE
 * connection state changes and renegotiation requests.
 */
package nexus.call.helpers

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.launch
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.methods.notifications.AnswerNotify
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.notifications.CandidateUpdateNotify
import nexus.call.methods.notifications.DeclinedNotify
import nexus.call.methods.notifications.InfoNotify
import nexus.call.methods.notifications.MediaNegotiateNotify
import nexus.call.methods.notifications.UpdateNotify
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger
import org.webrtc.PeerConnection

/**
 * Every update is passed to saveCall once its branch has run, whichever branch was taken,
 * including updates that matched no known call.
 */
fun CallManager.callUpdates(updates: Array<PublicCall>) {
    Logger.log("CallManager", "callUpdates")
    for (update in updates) {

        // For an active call, the branch depends on this account's incoming participant entry. For
        // a call in any other state, a known conference gets a participant update and any other
        // known call is ended with a normal disconnect reason.
        if (update.state == PublicCall.CallState.active) {
            // Incoming participant entry that belongs to the current account
            val participant = update.participants.firstOrNull {
                // If no account is current, the left side is null, so an entry only matches when
                // its accountID is null too.
                it.accountID == NCPCore.instance.currentAccount?.accountId && it.direction == PublicCall.CallDirection.`in`
            }
            if (participant != null) {
                when (participant.state) {
                    // Early participant states are the only path that creates a call. A call seen
                    // for the first time becomes an invite, and a known one gets a participant
                    // update.
                    PublicCall.ParticipantState.CREATED, PublicCall.ParticipantState.INITIATED, PublicCall.ParticipantState.RINGING -> {
                        val existingCall = lookupCall(update.id)
                        if (existingCall != null) {
                            callConferenceNotify(update)
                        } else {
                            callInviteNotify(update)
                        }
                    }
                    // Later participant states never create a call. They only refresh participants
                    // of a call that already exists, so a late update for an unknown id is ignored
                    // apart from saveCall.
                    PublicCall.ParticipantState.CONNECTING,
                    PublicCall.ParticipantState.CONNECTED,
                    PublicCall.ParticipantState.ONHOLD,
                    PublicCall.ParticipantState.REMOVED,
                    PublicCall.ParticipantState.ENDED -> {
                        lookupCall(update.id)?.let {
                            callConferenceNotify(update)
                        }
                    }
                    else -> {}
                }
            } else {
                // Active calls with no incoming entry for this account still refresh participants
                // if the call is known.
                lookupCall(update.id)?.let {
                    callConferenceNotify(update)
                }
            }
        } else {
            lookupCall(update.id)?.let {
                if (update.type == PublicCall.CallType.conference) {
                    callConferenceNotify(update)
                } else {
                    // Ending is done in a coroutine, so performAction runs after callUpdates has
                    // moved on and after saveCall for this update.
                    scope.launch {
                        it.performAction(CallAction.end(it, ByeNotify.DisconnectReason.normal))
                    }
                }
            }

        }
        saveCall(update)
    }
}

fun CallManager.callInviteNotify(notify: PublicCall) {
    // A repeated invite for a known id is logged and ignored. The run block below only runs when
    // lookupCall returned null, because the let block returns from the function.
    lookupCall(notify.id)?.let {
        Logger.log("CallKit:callInviteNotify", "call already exists")
        return
    } ?: run {
        // A fresh upper-cased random UUID is the model's id and is used for its PeerDelegate. It
        // is not the server's call id.
        val id = UUID.randomUUID().toString().uppercase()
        val callActor = getActor()
        val callModel = NexusCall(id, callActor)
        fillCallModel(
            callModel,
            notify,
            config,
            pcFactory,
            PeerDelegate(this, callModel.id)
        ).also {
            // The call is stored in calls synchronously, before the coroutine that sends the
            // invite message is launched.
            calls[it.id] = it
            scope.launch {
                it.callActor.send(
                    CallMessage.CallInviteNotify(
                        it,
                        notify,
                        false
                    )
                )
            }
        }
    }
}

fun CallManager.callAnswerNotify(notify: AnswerNotify.Params) {
    // Sending happens in a coroutine so the caller is not suspended. If no call matches callID,
    // only an error is logged.
    scope.launch {
        lookupCall(notify.callID)?.let {
            it.callActor.send(
                CallMessage.CallAnswerNotify(
                    it,
                    notify
                )
            )
        } ?: run {
            Log.e("TAG", "callAnswerNotify: 404", )
        }
    }

}

fun CallManager.callNegotiateNotify(notify: MediaNegotiateNotify.Params) {
    scope.launch {
        // Negotiation notices for an unknown id are dropped without a log, as are the bye,
        // candidate and decline notices below.
        lookupCall(notify.id)?.let {
            it.callActor.send(
                CallMessage.CallNegotiateNotify(
                    it,
                    notify
                )
            )
        }
    }
}

fun CallManager.callByeNotify(notify: ByeNotify.Params) {
    scope.launch {
        lookupCall(notify.callID)?.let {

            it.callActor.send(
                CallMessage.CallByeNotify(
                    it,
                    notify
                )
            )
        }
    }
}

fun CallManager.callCandidateNotify(notify: CandidateUpdateNotify.Params) {
    scope.launch {
        lookupCall(notify.callID)?.let {
            it.callActor.send(
                CallMessage.CallCandidateNotify(
                    it,
                    notify
                )
            )
        }
    }
}

fun CallManager.callDeclineNotify(notify: DeclinedNotify.Params) {
    scope.launch {
        lookupCall(notify.callID)?.let {
            it.callActor.send(
                CallMessage.CallDeclineNotify(
                    it,
                    notify
                )
            )
        }
    }
}

fun CallManager.callInfoNotify(notify: InfoNotify.Params) {

}

fun CallManager.callEndpointNotify(notify: UpdateNotify.Params) {
    scope.launch {
        lookupCall(notify.callID)?.let {
            // This path runs performAction directly instead of going through callActor. It passes
            // only the added and removed deltas, with a null participant list.
            CallAction.updateReceived(
                it,
                null,
                notify.added,
                notify.removed
            ).let { action ->
                it.performAction(action)
            }
        }
    }
}

fun CallManager.callConferenceNotify(notify: PublicCall) {
    scope.launch {
        lookupCall(notify.id)?.let {
            // This is the counterpart of the endpoint path: it passes the full participant list
            // and null deltas.
            CallAction.updateReceived(
                it,
                notify.participants,
                null,
                null
            ).let { action ->
                it.performAction(action)
            }
        }
    }
}

/**
 * Each notification branch catches its own exception and logs it, so a failing message does not
 * propagate out of this suspend function. The ICE-state and renegotiation branches have no such
 * catch.
 */
suspend fun CallManager.handleNotifications(it: CallMessage) {
    when (it) {
        is CallMessage.CallInviteNotify -> {
            try {
                // An invite message starts the call's task from the model and the PublicCall
                // snapshot that callInviteNotify stored.
                createCallTask(it.callModel, it.call)
            } catch (e: Exception) {
                Logger.log("CallManager:CallInviteNotify", e, true)
            }

        }
        is CallMessage.CallAnswerNotify -> {
            try {
                it.call.performAction(
                    CallAction.answerReceived(
                        it.call,
                        it.params.endpointID
                    )
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallAnswerNotify", e, true)
            }

        }
        is CallMessage.CallNegotiateNotify -> {
            try {
                it.call.performAction(
                    CallAction.mediaNegotiateReceived(
                        it.call,
                        it.params.sdp,
                        it.params.tracks
                    )
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallNegotiateNotify", e, true)
            }

        }
        is CallMessage.CallByeNotify -> {
            try {
                // Bye and decline both become byeReceived. They differ only in which reason is
                // set: here endReason is filled and declineReason is null, and in the decline
                // branch it is the reverse.
                it.call.performAction(
                    CallAction.byeReceived(
                        it.call,
                        it.params.endpointID,
                        endReason = it.params.reason,
                        null
                    )
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallByeNotify", e, true)
            }
        }
        is CallMessage.CallCandidateNotify -> {
            try {
                it.call.performAction(
                    CallAction.candidateReceived(
                        it.call,
                        it.params.endpointID,
                        it.params.didGenerateCandidate,
                        it.params.didRemoveCandidate
                    )
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallCandidateNotify", e, true)
            }

        }
        is CallMessage.CallDeclineNotify -> {
            try {
                it.call.performAction(
                    CallAction.byeReceived(
                        it.call,
                        it.params.endpointID,
                        endReason = null,
                        declineReason = it.params.reason
                    )
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallDeclineNotify", e, true)
            }

        }

        is CallMessage.CallEndpointNotify -> {
            try {
                // Endpoint messages apply added and removed deltas, while conference messages
                // below apply a full participant list. Both call updateParticipants directly.
                updateParticipants(
                    it.call,
                    null,
                    it.params.added,
                    it.params.removed
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallEndpointNotify", e, true)
            }

        }
        is CallMessage.CallConferenceNotify -> {
            try {
                updateParticipants(
                    it.call,
                    it.params.participants,
                    null,
                    null
                )
            } catch (e: Exception) {
                Logger.log("CallManager:CallConferenceNotify", e, true)
            }

        }
        is CallMessage.PeerConnectionDidChange -> {
            val call = it.call
            when (it.newState) {
                PeerConnection.IceConnectionState.NEW -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = new")
                }
                PeerConnection.IceConnectionState.CHECKING -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = checking")
                }
                // Only CONNECTED changes call state. It then starts stats collection, and most
                // other ICE states are just logged.
                PeerConnection.IceConnectionState.CONNECTED -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = connected")
                    changeState(call)
                    startGetStat(call)
                }
                PeerConnection.IceConnectionState.COMPLETED -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = completed")
                }
                PeerConnection.IceConnectionState.FAILED -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = failed")
                    // A failure is reported only when connectedAt is set, so an ICE failure before
                    // the call ever connected does not raise webrtcConnectionFailed here.
                    call.connectedAt?.let {
                        call.performAction(CallAction.failed(call, CallActionError.webrtcConnectionFailed))
                    }
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = disconnected")
                }
                PeerConnection.IceConnectionState.CLOSED -> {
                    Logger.log("CallKit", "peerConnection:IceConnectionStateChange = closed")
                }
                else -> {}
            }

        }
        is CallMessage.OnRenegotiationNeeded -> {
            Logger.log("CallKit", "peerConnection:OnRenegotiationNeeded")
            val call = it.call
            // A renegotiation request from the peer connection turns into a fresh mediaNegotiate
            // action on the same call.
            call.performAction(CallAction.mediaNegotiate(it.call))
        }
        else -> {
            Log.e("TAG", "handleNotifications: NOT FOUNd", )
        }
    }
}
