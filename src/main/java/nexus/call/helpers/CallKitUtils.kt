/*
 * Extension functions on CallManager run the call lifecycle, from the server's call record through
 * WebRTC media to teardown. An incoming PublicCall becomes a NexusCall in fillCallModel, which
 * builds the peer connection, participants and CallType. createCallTask then registers the call,
 * and callReceived rings it or ends it based on the participant state the server reports. Local
 * media comes from one capturer held by the manager: addLocalTracks and addVideoStream create it,
 * while stopCamera, removeVideoStream and remove release it, so every call shares the same camera.
 * Per-call Timer objects send pings and sample statistics until remove cancels them; remove then
 * sends statistics, may ask for a rating, and frees shared resources once no call is left. Suspend
 * wrappers turn WebRTC SdpObserver callbacks, socket replies and OkHttp replies into resumed
 * coroutines.
 */
package nexus.call.helpers

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import androidx.core.app.ActivityCompat
import androidx.core.telecom.CallAttributesCompat
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.lang.reflect.Type
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.timerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import nexus.appui.AppUIController
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.callKit
import nexus.call.getCallKit
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.requests.AnswerRequest
import nexus.call.methods.requests.ByeRequest
import nexus.call.methods.requests.CallEndpointReport
import nexus.call.methods.requests.CallQualityGet
import nexus.call.methods.requests.CallQualitySet
import nexus.call.methods.requests.InviteReceivedRequest
import nexus.call.methods.requests.conference.JoinConference
import nexus.call.ui.CallQualityDialog
import nexus.call.ui.CallService
import nexus.call.utils.CallAudioManager
import nexus.call.utils.CallStatistics
import nexus.call.utils.CallUtils
import nexus.call.utils.NotificationUtils
import nexus.call.utils.getList
import nexus.chat.models.ChannelObject
import nexus.contact.models.AccountContactEntity
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.voiceengine.WebRtcAudioManager
import org.webrtc.voiceengine.WebRtcAudioRecord
import org.webrtc.voiceengine.WebRtcAudioTrack
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * Alias for the string id of this device's endpoint in a call; fillCallModel takes it from the
 * server participant list or, if we are not listed, from a random upper-case UUID.
 */
typealias EndpointID = String

/**
 * Builds an incoming call from the server's PublicCall and registers it. The PeerDelegate is bound
 * to nexusCall.id before fillCallModel runs. startCall happens before callReceived, which may ring
 * or end the call, and only afterwards does the call enter calls and activeCallIds. If
 * fillCallModel throws, for an unsupported type or a conference without a channel, the exception
 * reaches the caller and nothing is registered.
 */
suspend fun CallManager.createCallTask(nexusCall: NexusCall, call: PublicCall): NexusCall {
    val delegate = PeerDelegate(this, nexusCall.id)
    val callModel = fillCallModel(nexusCall, call, config, pcFactory, delegate)

    startCall(callModel)
    callReceived(callModel, call)
    addCall(callModel.id, callModel)
    // activeCallIds gets the server id as both key and value, while calls is keyed by the local
    // id.
    activeCallIds[call.id] = call.id
    return callModel
}

/**
 * Sends the call kit a snapshot of every call. The ArrayList copy means later changes to calls do
 * not reach the receiver. Only NegativeArraySizeException is caught and logged, and that update is
 * dropped; any other exception reaches the caller.
 */
fun CallManager.sendUiUpdates() {
    try {
        getCallKit(core).callUpdates.accept(ArrayList(calls.getList()))
    } catch (ex: NegativeArraySizeException) {
        Logger.log("sendUpdates", ex)
    }
}

/**
 * Matches either the local id or the server id, so a caller may pass whichever id it holds; the
 * first match in getList order wins. An exception thrown while iterating is logged and the result
 * is null, the same as not found.
 */
fun CallManager.lookupCall(callId: String): NexusCall? {
    try {
        calls.getList().forEach { call ->
            if (call.id == callId || call.serverId == callId)
                return call
        }
    } catch (ex: Exception) {
        Logger.log(TAG, "lookupCall: $ex")
    }
    return null
}

fun CallManager.remove(call: NexusCall) {
    // Teardown runs on a new IO coroutine, so remove returns at once and callers cannot await it.
    // Cancelling the stat, ping and ringing timers first means no new sample, ping or timeout is
    // scheduled against the connection that is about to close.
    CoroutineScope(Dispatchers.IO).launch {
        Log.e(TAG, "remove: start")
        stopCamera(call)
        stopPlayingSounds()
        call.statTimer?.cancel()
        call.pingTimer?.cancel()
        call.ringingTimeout?.cancel()
        // The map's remove returns non-null only while the call is still registered, so stats,
        // rating and the UI update go out once even if remove runs twice for one call. The
        // statistics are read before the connection closes.
        val removed = calls.remove(call.id) != null
        if (removed) sendStats(call)
        call.peerConnection.close()
        call.localRender?.setTarget(null)
        // The state becomes ended even on a second run for the same call, when the map no longer
        // held it.
        call.state = CallState.ended
        activeCallIds.remove(call.id)
        // The capturer belongs to the manager, not to the call, so this stops and releases camera
        // capture for every call, not only the one being removed.
        capturer?.stopCapture()
        capturer?.dispose()
        capturer = null
        if (removed) {
            rateCall(call)
            sendUiUpdates()
        }
        // Shared resources are released and callsEmpty is sent only when this removal leaves the
        // map empty; the observer is notified on the Main dispatcher.
        if (calls.isEmpty()) {
            removeCallResources()
            withContext(Dispatchers.Main) {
                observerListener?.callsEmpty(this@remove)
            }
        }
    }
}

/**
 * Call handling extension functions for CallManager.
 */

// ============================================
// RECEIVING CALLS
// ============================================

suspend fun CallManager.callReceived(call: NexusCall, publicCall: PublicCall) {
    // Tells the server this endpoint received the invite. The participant state in the reply
    // decides whether the call rings, ends as answered elsewhere, or ends normally.
    val params = InviteReceivedRequest.Params(callID = publicCall.id, endpointID = call.endpointId)
    val response = core.network.request(InviteReceivedRequest(params = params))

    // A null result or any other state does nothing in this when; an error in the response is
    // logged below whatever the state.
    when (response.result?.state) {
        PublicCall.ParticipantState.CREATED,
        PublicCall.ParticipantState.INITIATED,
        PublicCall.ParticipantState.RINGING -> {

            // Pinging starts before the phone rings, repeats every 15 s and runs until remove
            // cancels pingTimer.
            startPingCall(call)

            // The !! cannot fail here, because this branch is reached only when result was
            // non-null and its state matched. Participants already ENDED are removed before
            // members are built.
            val participants = response.result!!.participants.filter {
                it.state != PublicCall.ParticipantState.ENDED
            }

            // Only the member list is used; the group name that getMembers returns in first is not
            // used here.
            val members = getMembers(call, participants, publicCall.channel).second

            // Only the one-to-one types look up the remote account; conference and PSDN2peer calls
            // keep their members as built.
            when (publicCall.type) {
                PublicCall.CallType.peer2peer, PublicCall.CallType.peer2PSDN -> {
                    // The first member that is not the current account
                    val notMe = members.find {
                        // currentAccount!! throws NullPointerException if no account is current.
                        // For each member, a null account also counts as not me, so such a member
                        // can be the one found.
                        it.account?.accountId != NCPCore.getInstance().currentAccount!!.accountId
                    }
                    // updateCallInfo finds the call again by its local id and refreshes that
                    // participant later, on scope; a member without an account id skips the
                    // refresh.
                    notMe?.account?.accountId?.let { accountId ->
                        updateCallInfo(call.id, accountId)
                    }
                }
                else -> {}
            }

            // Members are set before the state and the UI update, so the snapshot sent to the UI
            // carries both the new members and the ringing state.
            call.participants = members
            call.state = CallState.ringing
            sendUiUpdates()
            // INCOMING rings with the call kit's vibration setting; openCallView then chooses
            // between the system telecom path and CallService.
            play(call, SoundType.INCOMING)
            openCallView(call)
        }
        PublicCall.ParticipantState.CONNECTING,
        PublicCall.ParticipantState.CONNECTED,
        PublicCall.ParticipantState.ONHOLD -> {
            // A CONNECTING, CONNECTED or ONHOLD state for this endpoint means the call moved past
            // ringing somewhere else, so it ends with answeredElsewhere.
            call.end(ByeNotify.DisconnectReason.answeredElsewhere)
        }
        PublicCall.ParticipantState.REMOVED,
        PublicCall.ParticipantState.ENDED -> {
            // REMOVED or ENDED ends the call with a normal reason and no error object.
            endCall(call, ByeNotify.DisconnectReason.normal, null)
        }
        else -> {}
    }

    response.error?.let { error ->
        Logger.log("CallManager:callReceived", error)
        // Every error id is logged, whichever branch matches; this block never ends the call
        // itself.
        when (error.id) {
            InviteReceivedRequest.Error.callNotAvailable, InviteReceivedRequest.Error.serverInternalError, InviteReceivedRequest.Error.unauthorizedAccessToCall -> Logger.log("CallManager:callNotAvailable", error)
            else -> Logger.log(TAG, error)
        }
    }
}

// ============================================
// CREATING CALLS
// ============================================

// The create requests go out from the call's actor (call.create, conference.create); the align
// and identities arguments have no counterpart there.

suspend fun CallManager.createP2PCall(
    participants: List<String>,
    video: Boolean,
    align: String,
    identities: List<String>
): NexusCall? {
    // Returns null when the call can't be started.
    return try {
        // Only the first participant is used. With an empty list the contact id is an empty
        // string, and it is passed on unchanged.
        val contactId = participants.firstOrNull() ?: ""
        // The same contactId serves as the account id and as the third CallType argument, and
        // video is forwarded. Anything startCall throws is logged here and becomes a null result.
        startCall(CallType.Peer2Peer(AccountObject(contactId), video, contactId))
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
        val contactId = participants.firstOrNull() ?: ""
        // The first participant fills the first two Peer2PSDN arguments and the remaining four are
        // null; video is not passed on for this type.
        startCall(CallType.Peer2PSDN(contactId, contactId, null, null, null, null))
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
        val existingCall = calls.values.firstOrNull { it.state == CallState.active }
        if (existingCall != null) {
            if (!existingCall.type.isConference) {
                return null
            }
        }
        // participants and media are not passed on; the conference starts with a null first
        // argument and the string Conference.
        startCall(CallType.Conference(null, "Conference"))
    } catch (e: Exception) {
        Logger.log("CallManager:createConferenceCall", e, false)
        null
    }
}

// ============================================
// CALL ACTIONS
// ============================================

suspend fun CallManager.answer(call: NexusCall, video: Boolean) {
    // The answer goes through the call's action (call.answer); its errors end the call there.
    try {
        call.answer(true, video)
    } catch (e: Exception) {
        Logger.log("CallManager:answer", e, false)
    }
}

suspend fun CallManager.connectCall(call: NexusCall, publicCall: PublicCall) {
    // The ring timer stops, and the call takes the server's id and participants.
    call.ringingTimeout?.cancel()
    // From here on, lookupCall finds this call by the id the server sent.
    call.serverId = publicCall.id
    updateParticipants(call, publicCall.participants, null, null)
}

suspend fun CallManager.requestJoin(call: NexusCall) {
    // A call type without a channel id returns without sending any request.
    val channelId = call.type.callChannelId ?: return
    val params = JoinConference.Params(channelID = channelId, endpointID = call.endpointId)
    val response = core.network.request(JoinConference(params = params))

    // 322 ends every call, and 205 ends this one as it stands. 409 ends this call. Any other id
    // drops a conference locally and ends other call types.
    response.error?.let { error ->
        when (error.id) {
            322 -> calls.values.forEach { endCall(it, ByeNotify.DisconnectReason.normal, error) }
            205 -> endCall(call, ByeNotify.DisconnectReason.normal, null)
            409 -> endCall(call, ByeNotify.DisconnectReason.normal, error)
            else -> {
                if (call.type.isConference) {
                    remove(call)
                } else {
                    endCall(call, ByeNotify.DisconnectReason.normal, error)
                }
            }
        }
        // The return skips connectCall, so a join that fails never takes the server's id or
        // participants.
        return
    }

    // A response with neither an error nor a result leaves the call unchanged.
    response.result?.let { publicCall ->
        connectCall(call, publicCall)
    }
}

suspend fun CallManager.closeCall(call: NexusCall) {
    // Only the ring timer and the UI are touched: no request goes to the server and the call stays
    // in calls.
    call.ringingTimeout?.cancel()
    uiDelegate?.callEnded(call, call.endpointId, null, null)
}

fun CallManager.resetCallData(call: NexusCall) {
}

suspend fun CallManager.reject(call: NexusCall) {
    // A call that never got a server id sends nothing and stays as it is; a successful decline
    // also leaves the local call unchanged here.
    val serverId = call.serverId ?: return
    val params = ByeRequest.Params(callID = serverId, endpointID = call.endpointId, reason = ByeNotify.DisconnectReason.callRejected)
    val response = core.network.request(ByeRequest(params = params))

    // Only a failed decline ends the call here, reported as a timer expiry.
    response.error?.let { error ->
        endCall(call, ByeNotify.DisconnectReason.recoveryOnTimerExpiry, error)
    }
}

suspend fun CallManager.cancel(call: NexusCall) {
    // As with reject, a call without a server id sends nothing. A successful cancel does not end
    // the call locally in this function.
    val serverId = call.serverId ?: return
    val params = ByeRequest.Params(callID = serverId, endpointID = call.endpointId, reason = ByeNotify.DisconnectReason.originatorCancel)
    val response = core.network.request(ByeRequest(params = params))

    // Only a failed cancel ends the call here, reported as a timer expiry.
    response.error?.let { error ->
        endCall(call, ByeNotify.DisconnectReason.recoveryOnTimerExpiry, error)
    }
}

// ============================================
// CALL MEMBER INFO
// ============================================

fun CallManager.findMemberInfoByContactId(accountId: String): CallMemberObject? {
    // Searches the participants of every call and returns the first one with that account id, so
    // an account present in two calls resolves to whichever call calls.values lists first.
    return calls.values.flatMap { it.participants }.find { it.account?.accountId == accountId }
}

// ============================================
// HELPERS
// ============================================


// Only conference participants carry a role.
fun CallMemberObject.getIsConferenceOrGroup(): Boolean = role != null

// Reloads the account on the manager's scope and pushes it into the matching call participant.
fun CallManager.updateCallInfo(callId: String, accountId: String) {
    scope.launch {
        // An unknown account, or a call already gone from calls, makes this do nothing. Only the
        // first participant with that account is updated, and it is reported to the UI as a
        // one-item list.
        getAccount(core).getAccountByIdSync(accountId)?.let { account ->
            lookupCall(callId)?.let { call ->
                val participant =
                    call.participants.firstOrNull { it.account?.accountId == accountId }
                if (participant != null) {
                    participant.account = account
                    uiDelegate?.callParticipantsEvent(call, listOf(participant))
                }
            }
        }
    }
}

/**
 * Builds a new RTCConfiguration from synced settings and replaces config. Only peer connections
 * created afterwards use it, because createCallTask passes the current config into fillCallModel.
 */
fun CallManager.updateConfig(voip: SyncSettingsNotify.WebRTCSettings) {
    val rtcConfiguration = PeerConnection.RTCConfiguration(ArrayList<PeerConnection.IceServer>())
    for (ice in voip.iceServers) {
        val iceServer =
            PeerConnection.IceServer.builder(ice.url.asList())
        // credentials becomes the TURN password; when either credentials or username is null, that
        // builder field keeps its default.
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

    // Each policy integer is an ordinal into the WebRTC enum: 0 picks the first constant, 1 the
    // second, and so on. A value outside the enum throws ArrayIndexOutOfBoundsException, and the
    // old config is kept because the assignment comes last.
    rtcConfiguration.tcpCandidatePolicy =
        PeerConnection.TcpCandidatePolicy.values()[voip.tcpCandidatePolicy]

    rtcConfiguration.bundlePolicy =
        PeerConnection.BundlePolicy.values()[voip.bundlePolicy]

    rtcConfiguration.rtcpMuxPolicy =
        PeerConnection.RtcpMuxPolicy.values()[voip.rtcpMuxPolicy]

    rtcConfiguration.continualGatheringPolicy =
        PeerConnection.ContinualGatheringPolicy.values()[voip.continualGatheringPolicy]

    // The numeric settings from here on are copied unchanged, without scaling or range checks.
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

    // Assigned last, so a failure anywhere above leaves the previous config in effect.
    config = rtcConfiguration
}

// Reports the participant state of an endpoint in a call.
// It encodes the endpoint request and sends it over HTTP or the socket, and it
// reports failures and timeouts through the logger.
@Suppress("UNCHECKED_CAST")
fun CallManager.endpointReport(callId:String,
                               endpointId:String,
                               state: PublicCall.ParticipantState) {
  // The state goes to the server as the enum constant's name, for example RINGING.
  val params = CallEndpointReport.Params(
      callId,
      endpointId,
      state.name
  )
  val req = CallEndpointReport(params)
  // The when subject is the SOCKET constant, so execution takes the SOCKET branch below.
  when (NetworkController.RequestType.SOCKET) {
    NetworkController.RequestType.HTTP,
    NetworkController.RequestType.HTTP_AUTH,
    NetworkController.RequestType.HTTP_DEFAULT -> {
      try {
        // In the HTTP branch the request gets a fresh UUID before encoding, so the logged body and
        // any error model share that id.
        req.id = UUID.randomUUID().toString()
        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
        // The Gson TypeToken only supplies the generic Type; the adapter that encodes comes from
        // core.json, which returns a Moshi JsonAdapter.
        val requestToken = object : TypeToken<RequestModel<CallEndpointReport.Params>>() {}.type
        val adapter = core.network.core.json.adapter<RequestModel<CallEndpointReport.Params>>(requestToken)
        val encodedString = adapter.toJson(requestModel)
        Logger.log(core.network.TAG, "request: $encodedString", false)

        val headers = if (NetworkController.RequestType.SOCKET == NetworkController.RequestType.HTTP_DEFAULT) {
          core.network.defaultConfig.getHeaders(false, true) to core.network.defaultConfig.httpUrl
        } else {
          core.network.accountConfig.getHeaders(
              NetworkController.RequestType.SOCKET == NetworkController.RequestType.HTTP_AUTH,
              true,
              core.network.defaultConfig.apiKey
          ) to core.network.accountConfig.httpUrl
        }
        val httpRequest = Request.Builder()
            .headers(headers.first)
            .post(
                encodedString.toRequestBody("UTF-8".toMediaTypeOrNull())
            )
            .url(headers.second)
            .build()
        val httpCall = core.network.apiClient.newCall(httpRequest)
        // enqueue returns at once and the callbacks run later on OkHttp's threads. Every outcome
        // only logs, and endpointReport has already returned, so the caller never sees the result.
        httpCall.enqueue(object : Callback {
          override fun onFailure(call: Call, e: IOException) {
            Logger.log(core.network.TAG + ":onFailure", e, true)
            // The error model is built only so its error can be logged in the same format as a
            // server error.
            val errorResponse = ResponseModel(
                req.method,
                req.id,
                req.version,
                null,
                EndpointError.requestNetworkError
            )
            errorResponse.error?.let { Logger.log(it) }
          }

          override fun onResponse(call: Call, response: Response) {
            // body.string() reads the body to the end and can be called only once for each
            // response.
            val responseString = response.body?.string()
            Logger.log(core.network.TAG, "responseBody: $responseString")
            if (response.isSuccessful && responseString != null) {
              try {
                val responseToken = object : TypeToken<ResponseModel<PublicCall>>() {}.type
                val responseAdapter = core.network.core.json.adapter<ResponseModel<PublicCall>>(responseToken)
                // Decoding uses the same json instance as encoding; a server error in the reply is
                // logged, and a null decode is logged as a network error.
                val response = responseAdapter.fromJson(responseString)
                if (response != null) {
                  response.result?.let {
                    // Todo: Handle response here if needed
                  }
                  response.error?.let { Logger.log(it) }
                } else {
                  val errorResponse = ResponseModel(
                      req.method,
                      req.id,
                      req.version,
                      null,
                      EndpointError.requestNetworkError
                  )
                  (errorResponse.result as? PublicCall)?.let {
                    // Todo: Handle response here if needed

                  }
                  errorResponse.error?.let { Logger.log(it) }
                }
              } catch (e: Exception) {
                Logger.log(core.network.TAG + ":decode", e, true)
                val errorResponse = ResponseModel(
                    req.method,
                    req.id,
                    req.version,
                    null,
                    EndpointError.requestNetworkError
                )
                errorResponse.error?.let { Logger.log(it) }
              }
            } else {
              val errorResponse = ResponseModel(
                  req.method,
                  req.id,
                  req.version,
                  null,
                  EndpointError.requestNetworkError
              )
              errorResponse.error?.let { Logger.log(it) }
            }
          }
        })
      } catch (e: Exception) {
        Logger.log(core.network.TAG + ":encode", e, true)
        val errorResponse = ResponseModel(
            req.method,
            req.id,
            req.version,
            null,
            EndpointError.requestEncodeError
        )
        errorResponse.error?.let { Logger.log(it) }
      }
    }
    NetworkController.RequestType.SOCKET -> {
      with(core.network) {
        try {
          // The socket branch keeps whatever id req already has. The pending entry in requests and
          // the timeout both use that id.
          val requestModel = RequestModel(req.id, req.version, req.method, req.params)
          val requestToken = object : TypeToken<RequestModel<CallEndpointReport.Params>>() {}.type
          val adapter = core.json.adapter<RequestModel<CallEndpointReport.Params>>(requestToken)
          val encodedRequest = adapter.toJson(requestModel)

          // The timer fires after 5 s unless something cancels it first. It then logs a timeout,
          // cancels itself and removes the pending entry, so a late reply no longer finds it.
          val timer = Timer()
          timer.schedule(object : TimerTask() {
            override fun run() {
              val errorResponse = ResponseModel(
                  req.method,
                  req.id,
                  req.version,
                  null,
                  EndpointError.requestTimeOutError
              )
              errorResponse.error?.let { Logger.log(it) }
              timer.cancel()
              requests.remove(req.id)
              Log.e(TAG, "TimeOut: ${req.method}")
            }
          }, 1000 * 5L)

          // The payload is the UTF-8 bytes of the JSON and sent starts false. The completion only
          // decodes the reply and logs a returned error.
          val webSocketRequest = NetworkController.WebSocketRequest(
              req.id,
              ByteString.of(*encodedRequest.toByteArray()),
              false,
              timer,
              { responseString: String ->
                try {
                  val responseToken = object : TypeToken<ResponseModel<PublicCall>>() {}.type
                  val responseAdapter = core.json.adapter<ResponseModel<PublicCall>>(responseToken)
                  val response = responseAdapter.fromJson(responseString)
                  response?.error?.let { Logger.log(it) }
                } catch (e: Exception) {
                  Logger.log("$TAG:decode", e, true)
                }
              }
          )
          // The request is kept in requests in every case. When the socket is neither SYNCED nor
          // CONNECTED it waits there unsent; otherwise it is sent now, marked sent and stored
          // again with that flag.
          requests[req.id] = webSocketRequest
          if (currentState != NetworkController.ConnectionState.SYNCED && currentState != NetworkController.ConnectionState.CONNECTED) {
            requests[req.id] = webSocketRequest
          } else {
            socket.sendRequest(webSocketRequest.byteString)
            webSocketRequest.sent = true
            requests[req.id] = webSocketRequest
            Logger.log(TAG, "sendRequest: $encodedRequest", false, Logger.LogType.Debug)
          }
        } catch (e: Exception) {
          // An encoding failure is logged with the method name and turned into an encode error log
          // line; no timer entry is left behind only if the failure came before the schedule call.
          Logger.log(TAG, e.message ?: e.toString(), req.method, true)
          val errorResponse = ResponseModel(
              req.method,
              req.id,
              req.version,
              null,
              EndpointError.requestEncodeError
          )
          errorResponse.error?.let { Logger.log(it) }
        }
      }
    }
  }
}

fun CallManager.setCallQuality(callId: String, endpointId: String, callDuration: Int, stars: Int, answers: Array<CallQualitySet.QualityAnswer>?) {
    // The request is sent on scope over the socket and setCallQuality returns at once; only an
    // error in the reply is logged.
    scope.launch {
        val params = CallQualitySet.Params(callId, endpointId, callDuration, stars,answers)
        val qualityRequest = CallQualitySet(params)

        val response = core.network.request(qualityRequest, type = NetworkController.RequestType.SOCKET)
        val result = response.result
        response.error?.let { Logger.log(it) }
    }
}

fun CallManager.muteAudioTracks(call: NexusCall, isEnabled: Boolean) {
    try {
        // Every sender whose track is audio is enabled or disabled in place. Tracks stay attached,
        // and senders without a track are skipped.
        call.peerConnection.senders.forEach { sender ->

            // Only audio senders are toggled
            if (sender.track()?.kind() == "audio") {
                sender.track()?.setEnabled(isEnabled)
            }
        }
        // mute local
        call.isLocalAudioEnabled = isEnabled
    } catch (e: Exception) {
        Logger.log("muteAudioTracks", e)
    }
}

fun CallManager.addLocalTracks(call: NexusCall, audio: Boolean, video: Boolean) {
    // The audio and video tracks are added under one stream id built from the endpoint id, so both
    // belong to the same stream.
    val sharedIdStream = "stream_${call.endpointId}"

    // Add local audio track (if enabled)
    if (audio) {
        // A new audio source is made on each call with empty constraints; the track id is also
        // based on the endpoint id.
        val audioSource = pcFactory.createAudioSource(MediaConstraints())
        val localAudioTrack = pcFactory.createAudioTrack("audio_${call.endpointId}", audioSource)
        call.localAudioTrack = localAudioTrack
        call.isLocalAudioEnabled = true

        call.peerConnection.addTrack(localAudioTrack, listOf(sharedIdStream))
    }

    // Add local video track (if enabled)
    if (video) {
        val videoSource = pcFactory.createVideoSource(false)

        // A capturer that already exists is reused, so a second call shares the camera. Only a
        // newly created capturer is initialised with this call's video source observer.
        if (capturer == null) {
            val surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
            // The application context lets createVideoCapturer use Camera2 where supported; it
            // falls back to Camera1, and gives null when no camera can be opened.
            capturer = createVideoCapturer(AppUIController.application)
            capturer?.initialize(surfaceTextureHelper, application, videoSource?.capturerObserver)
        }

        val localVideoTrack = pcFactory.createVideoTrack("video_${call.endpointId}", videoSource)
        call.localVideoTrack = localVideoTrack

        call.peerConnection.addTrack(localVideoTrack, listOf(sharedIdStream))
        call.isLocalVideoEnabled = true

        call.myEndpoint?.videoTrack = localVideoTrack
        uiDelegate?.callLocalVideoTrack(call, localVideoTrack)

        // Size and frame rate come from parameters. isCapturing is true only if a capturer exists,
        // so a device without a camera still gets a video track that captures nothing.
        capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
        call.isCapturing = capturer != null
    }
}

fun CallManager.addVideoStream(call: NexusCall) {
    // Video is added only to a call that has connected and has no local video track yet; otherwise
    // the function returns at once.
    if (call.localVideoTrack != null || call.connectedAt == null) return

    val videoSource = pcFactory.createVideoSource(false)
    if (capturer == null) {
        val surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)

        // A null context makes createVideoCapturer use the Camera1 enumerator.
        capturer = createVideoCapturer(null)
        capturer?.initialize(surfaceTextureHelper, application, videoSource?.capturerObserver)
    }

        val localStreamId = "stream_${call.endpointId}"
        // Unlike addLocalTracks, the track id is a random UUID, so repeated additions get distinct
        // ids; the stream id still follows the endpoint id.
        val localVideoTrack = pcFactory.createVideoTrack("video_${UUID.randomUUID()}", videoSource)
        call.localVideoTrack = localVideoTrack
        call.isLocalVideoEnabled = true
        // send video
        // if already have video transceiver find it
        // else create new
        val tr = call.peerConnection.transceivers.firstOrNull { t ->
            t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                    (t.direction != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY && t.direction != RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        }
        if (tr != null) {
            Logger.log("CallKit", "addVideoStream:found transciver ${tr.direction} ${tr.mid}")
            // INACTIVE and RECV_ONLY become SEND_RECV once the track is attached, and STOPPED
            // becomes SEND_ONLY. Any other direction only writes a log line, but the steps after
            // the if still run.
            when (tr.direction) {
                RtpTransceiver.RtpTransceiverDirection.INACTIVE -> {
                    tr.sender.setStreams(listOf(localStreamId))
                    // The false argument tells the sender not to take ownership of the track, so
                    // disposing the sender does not dispose the track.
                    tr.sender?.setTrack(localVideoTrack as MediaStreamTrack, false)
                    tr.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                }

                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> {
                    tr.sender.setStreams(listOf(localStreamId))
                    tr.sender?.setTrack(localVideoTrack as MediaStreamTrack, false)
                    tr.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                }

                RtpTransceiver.RtpTransceiverDirection.STOPPED -> {
                    tr.sender.setStreams(listOf(localStreamId))
                    tr.sender?.setTrack(localVideoTrack as MediaStreamTrack, false)
                    tr.direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                }

                else -> {
                    Logger.log("CallKit", "addVideoStream:not added")
                }
            }
        } else {
            Logger.log("CallKit", "addVideoStream:not found transciver")
            // With no reusable transceiver, addTrack lets the peer connection pick or create one.
            call.peerConnection.addTrack(localVideoTrack, listOf(localStreamId))
        }
            // These steps run on both paths: the endpoint gets the track, the UI is told, and
            // capture starts with the configured size and frame rate.
            call.myEndpoint?.videoTrack = localVideoTrack
            uiDelegate?.callLocalVideoTrack(call, localVideoTrack)
            capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
            call.isCapturing = capturer != null
}

fun CallManager.removeVideoStream(call: NexusCall) {
    // The local participant is the entry whose id equals this call's endpoint id; without it
    // nothing changes.
    val myParticipant =
        call.participants.firstOrNull { p ->
            p.id == call.endpointId
        }

    if(myParticipant == null)
        return


    // Only senders that currently carry a video track are removed. If there are none, the call
    // keeps its local video flags unchanged.
    val toRemove = call.peerConnection.senders.filter { s  -> s.track()?.kind() == "video" }

    if(toRemove.isEmpty())
        return

    call.localVideoTrack = null
    call.isLocalVideoEnabled = false
    call.myEndpoint?.videoTrack = null
    // stopCamera releases the shared capturer only when isCapturing is true; the flags above are
    // cleared in either case.
    stopCamera(call)

    // For each sender, the participant's track entry with the same track id is removed first, and
    // then the sender is detached from the peer connection.
    toRemove.forEach { r ->
        myParticipant?.tracks?.removeAll { t ->
            t.video?.id == r.track()?.id()
        }
        call.peerConnection.removeTrack(r)
    }

    // The UI is told there is no local video after all senders are gone.
    uiDelegate?.callLocalVideoTrack(call, null)
}

fun CallManager.stopCamera(call: NexusCall) {
    Logger.log("CallKit", "stopCamera")
    // Only a call marked as capturing releases the capturer and clears the endpoint's video and
    // the UI preview. localVideoTrack is kept, so the sender still has its track.
    if (call.isCapturing) {
        capturer?.stopCapture()
        capturer?.dispose()
        capturer = null
        call.isCapturing = false

        call.myEndpoint?.videoTrack = null

        uiDelegate?.callLocalVideoTrack(call, null)
    }
}

fun CallManager.startCaptureFront(call: NexusCall) {
    Logger.log("CallKit", "startCaptureFront")
    // Capture stops before the switch and restarts after it, with the configured size and frame
    // rate.
    if (call.isCapturing) {
        capturer?.stopCapture()
    }
    // The cast throws ClassCastException if the capturer is not a CameraVideoCapturer; a null
    // capturer gives null and the switch is skipped.
    val cv = capturer as CameraVideoCapturer?
    if (!call.isFrontCamera && cv != null) {
        // switchCamera is given no completion handler, so isFrontCamera is set without waiting for
        // the switch to finish.
        cv.switchCamera(null)
    }
    call.isFrontCamera = true

    try {
        // A null capturer skips startCapture, but isCapturing is still set true. Exceptions are
        // only printed and leave the flags as set above.
        capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
        call.isCapturing = true
        uiDelegate?.callLocalVideoTrack(call, call.localVideoTrack)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun CallManager.startCaptureBack(call: NexusCall) {
    Logger.log("CallKit", "startCaptureBack")
    if (call.isCapturing) {
        capturer?.stopCapture()
    }

    // Mirror of startCaptureFront: the camera is switched only when the call records it as facing
    // front, and the call is then marked as using the back camera.
    val cv = capturer as CameraVideoCapturer?
    if (call.isFrontCamera && cv != null) {
        cv.switchCamera(null)
    }
    call.isFrontCamera = false

    try {
        capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
        call.isCapturing = true
        uiDelegate?.callLocalVideoTrack(call, call.localVideoTrack)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

suspend fun CallManager.switchCamera(call: NexusCall) {
    // Queues the switch on the call's actor, so it runs in order with the call's other messages;
    // send may suspend until the actor can take the message.
    call.callActor.send(CallMessage.SwitchCamera(call))
}

fun CallManager.play(call: NexusCall, sound: SoundType) {
    when (sound) {
        // RINGING plays the beep once, without a timer; INCOMING rings, with vibration if the call
        // kit enables it. Other sound types, or a null ringManager, do nothing.
        SoundType.RINGING -> ringManager?.let { it.playSoundWithoutTimer(it.beepId) }
        SoundType.INCOMING -> ringManager?.ringIncoming(core.callKit.callVibration)
        else -> {
        }
    }
}


fun CallManager.stopPlayingSounds() {
    // Both stop calls are made; each is skipped when ringManager is null.
    this.ringManager?.stop()
    this.ringManager?.stopSound()
}

fun CallManager.speaker(call: NexusCall, isEnabled: Boolean) {
    // The flag is stored even when audioManager is null. true routes audio to the speakerphone and
    // false to the earpiece.
    call.isSpeaker = isEnabled
    audioManager?.setDefaultAudioDevice(if (isEnabled) CallAudioManager.AudioDevice.SPEAKER_PHONE else CallAudioManager.AudioDevice.EARPIECE)
}

suspend fun CallManager.startGetStat(call: NexusCall) {
    // Without an application no sampling starts.
    val app = application ?: return
    val account = NCPCore.instance.account
    // frequencyS is in seconds; for example 2 becomes 2000 ms. Missing settings fall back to 3000
    // ms. The value is stored in the shared CallStatistics.statsFrequency, so it applies to every
    // call.
    val frequency = account.getAccountSettings()?.settingsParams?.app?.networkStats?.callStats?.frequencyS
    CallStatistics.statsFrequency =
        if (frequency != null) (frequency * 1000).toLong() else 3000L
    // An existing statTimer means sampling is already running, so nothing is added. Timer(true)
    // runs on a daemon thread, and the first sample is taken at once because the delay is 0.
    if (call.statTimer == null) {
        try {
            call.statTimer = Timer(true)
            call.statTimer?.schedule(
                object : TimerTask() {
                    override fun run() {
                        // getStats answers asynchronously. Each report is combined with
                        // statsCandidates into a total and appended to totalStats, which sendStats
                        // reads when the call is removed.
                        call.peerConnection.getStats { newStat ->
                            call.totalStats.add(
                                CallStatistics.getTotal(
                                    app,
                                    call.statsCandidates,
                                    newStat,
                                )
                            )
                        }
                    }
                }, 0, CallStatistics.statsFrequency
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

suspend fun CallManager.startPingCall(call: NexusCall) {
    val callId = call.id
    // Timer(true) is a daemon timer; the first tick runs at once and then every 15 000 ms.
    call.pingTimer = Timer(true)
    call.pingTimer?.schedule(object : TimerTask() {
        override fun run() {
            // Each tick looks the call up again by its local id, so pings stop once remove takes
            // the call out of calls. A call without a server id skips that tick.
            val call = lookupCall(callId)
            call?.serverId?.let { serverId ->
                scope.launch {
                    // Each ping is launched on scope, so a slow ping does not delay the timer
                    // thread.
                    pingCall(this@startPingCall, serverId, call)
                }
            }
        }
    }, 0, 15000L)
}

suspend fun CallManager.getMembers(
    call: NexusCall,
    participants: List<PublicCall.CallParticipant>,
    conferenceChannelId: String?
): Pair<String?, ArrayList<CallMemberObject>> = suspendCancellableCoroutine { obs ->
    core.database.run {
        val members = ArrayList<CallMemberObject>()
        // Only the conference channel title is reported as the group name
        var groupName : String? = null
        for (participant in participants) {
            // Members are matched to server participants by the participant's endpoint id, not by
            // account.
            var member = call.participants.firstOrNull {
                it.id == participant.id
            }

            if (member == null) {
                member = CallMemberObject(participant.id, participant.phoneNumber, null)
            }

            // A participant with neither an account id nor a phone number is left out of the
            // result.
            if (participant.accountID != null) {

                // The existing account is kept only if it matches the participant's account id and
                // has a first name. Otherwise it is loaded from the database, or it becomes an
                // AccountObject carrying only the id when nothing is stored.
                val knownName = if (member.account != null && member.account?.accountId == participant.accountID) {
                    member.account?.firstName
                }else null

                if(knownName == null){
                    member.account = AccountObject.findBy(
                        this,
                        participant.accountID!!
                    ) ?: AccountObject(accountId = participant.accountID!!)
                }

                member.mergeNew(participant)
                members.add(member)

            }else if (participant.phoneNumber != null){
                // For participants known only by number, any existing account with a first name is
                // kept. Otherwise the contact is looked up by phone number, and the lookup can
                // give null.
                val knownName = if (member.account != null) {
                    member.account?.firstName
                }else null
                if(knownName == null){
                    member.account = AccountContactEntity.findByNumber(
                        this,
                        participant.phoneNumber!!
                    )
                }

                member.mergeNew(participant)
                members.add(member)
            }
        }
        // The group name is set only when a conference channel id is given and that channel is
        // stored with a title.
        conferenceChannelId?.let { id ->
            ChannelObject.findByChannelId(this, id)?.title?.let {
                groupName = it
            }
        }


        // The coroutine resumes once, with the title, or null, and the members in the order of the
        // server list.
        obs.resume(Pair(groupName, members))
    }
}

private fun CallManager.createVideoCapturer(context: Context?): VideoCapturer? {
    // Camera2 is chosen only when a context is given and the device supports it; otherwise
    // Camera1, and the true argument asks it to capture to a texture.
    val videoCapturer: VideoCapturer? =
        if (context != null && Camera2Enumerator.isSupported(context)) {
            createCameraCapturer(Camera2Enumerator(context))
        } else {
            createCameraCapturer(Camera1Enumerator(true))
        }
    // A null capturer is only logged; callers then record that nothing is capturing.
    if (videoCapturer == null) {
        Logger.log(TAG, "createVideoCapturer: Failed to open camera")
    }
    return videoCapturer
}

private fun createCameraCapturer(enumerator: CameraEnumerator): VideoCapturer? {
    // Front-facing cameras are tried first, then back-facing ones. The first device that yields a
    // capturer wins, and the elvis continue moves on to the next device when createCapturer gives
    // null.
    val deviceNames = enumerator.deviceNames

    // Try using the front facing camera
    for (deviceName in deviceNames) {
        if (enumerator.isFrontFacing(deviceName)) {
            return enumerator.createCapturer(deviceName, null) ?: continue
        }
    }

    // Try using the back facing camera
    for (deviceName in deviceNames) {
        if (!enumerator.isFrontFacing(deviceName)) {
            return enumerator.createCapturer(deviceName, null) ?: continue
        }
    }

    // Unable to find any camera
    return null
}


suspend fun PeerConnection.setRemoteSdp(
    sdp: SessionDescription
): Boolean = suspendCancellableCoroutine { observer ->
    setRemoteDescription(object : SdpObserver{
        override fun onCreateSuccess(description: SessionDescription?) {

        }

        override fun onSetSuccess() {
            observer.resume(true)
        }

        override fun onCreateFailure(error: String?) {

        }

        override fun onSetFailure(error: String?) {
            Log.e("PeerConnection", "setRemoteSdp: onSetFailure: ${error}")
            observer.resume(false)
        }

    },sdp)
}
suspend fun PeerConnection.setLocalSdp(
    sdp: SessionDescription
): Boolean = suspendCancellableCoroutine { observer ->
    setLocalDescription(object : SdpObserver{
        override fun onCreateSuccess(description: SessionDescription?) {

        }

        override fun onSetSuccess() {
            observer.resume(true)
        }

        override fun onCreateFailure(error: String?) {

        }

        override fun onSetFailure(error: String?) {
            Log.e("PeerConnection", "setLocalSdp: onSetFailure: ${error}, ${sdp.type}")
            observer.resume(false)
        }

    },sdp)


}
suspend fun PeerConnection.getAnswer(media: MediaConstraints): SessionDescription? = suspendCancellableCoroutine { obs ->
    createAnswer(object : SdpObserver{
        override fun onCreateSuccess(description: SessionDescription) {
            obs.resume(description)
        }

        override fun onCreateFailure(error: String?) {
            Log.e("PeerConnection", "onCreateFailure:getAnswer ${error}")

            obs.resume(null)
        }

        override fun onSetSuccess() {

        }

        override fun onSetFailure(error: String?) {

        }


    },media)
}
suspend fun PeerConnection.getOffer(media: MediaConstraints): SessionDescription? = suspendCancellableCoroutine { obs ->
    createOffer(object : SdpObserver{
        override fun onCreateSuccess(description: SessionDescription) {
            obs.resume(description)
        }

        override fun onCreateFailure(error: String?) {
            Log.e("PeerConnection", "onCreateFailure:getOffer ${error}")
            obs.resume(null)
        }

        override fun onSetSuccess() {

        }

        override fun onSetFailure(error: String?) {

        }


    },media)
}

internal fun CallManager.fillCallModel(callModel: NexusCall,
                                       call: PublicCall,
                                       config: PeerConnection.RTCConfiguration,
                                       pcFactory: PeerConnectionFactory,
                                       delegate: PeerDelegate): NexusCall {
    // find endpointId
    var endpointId: EndpointID? = call.participants.find { it.accountID == NCPCore.getInstance().currentAccount!!.accountId }?.id
    if (endpointId == null){
        endpointId = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    }

    // make call object
    val participants = arrayListOf<CallMemberObject>()
    // The two-party types need a participant with a different account and throw
    // notSupportedCallType when there is none. Our own member gets the endpoint id and the other
    // member gets its server participant id.
    val type: CallType = when (call.type){
        PublicCall.CallType.peer2peer -> {
            val callParticipant = call.participants.find {
                it.accountID != NCPCore.getInstance().currentAccount!!.accountId
            }
            if (callParticipant != null){
                participants.add(CallMemberObject(endpointId,
                        null,
                        AccountObject(NCPCore.getInstance().currentAccount!!.accountId)))
                participants.add(CallMemberObject(callParticipant.id,
                        null,
                        AccountObject(callParticipant.accountID!!)))
                // Video comes from the remote participant's flag, with null counting as false, and
                // the last argument is the remote participant's name.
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
                participants.add(CallMemberObject(callParticipant.id,
                        callParticipant.phoneNumber,
                        AccountObject(callParticipant.accountID!!)))
                // The remote number fills the first Peer2PSDN argument and the rest are null;
                // phoneNumber!! throws if the server sent no number.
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
                participants.add(CallMemberObject(callParticipant.id,
                        callParticipant.phoneNumber,
                        AccountObject(callParticipant.accountID!!)))
                // PSDN2Peer keeps the whole server call as its argument.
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
    // created, active and any other server state all start as initiated; only ended maps to ended.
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
    // serverId takes the server's call id, which lookupCall also accepts.
    callModel.serverId = call.id
    callModel.peerConnection = peerConnection
    callModel.type = type
    callModel.state = state
    // Incoming when our own participant entry is the invited one.
    callModel.incoming = call.participants.find { it.id == endpointId }?.direction == PublicCall.CallDirection.`in`
    callModel.participants = participants
    // The same delegate that created the peer connection is kept on the call.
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
    // These setters change static state of the voiceengine classes, so they affect every later
    // user of those classes in the process, not only the module returned here.
    if (!parameters.useOpenSLES) {
        Logger.log(TAG, "Disable OpenSL ES audio even if device supports it")
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true)
    } else {
        Logger.log(TAG, "Allow OpenSL ES audio if device supports it")
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false)
    }
    if (parameters.disableBuiltInAEC) {
        Logger.log(TAG, "Disable built-in AEC even if device supports it")
        // true makes WebRTC use its own echo canceller in place of the device's built-in one;
        // false allows the built-in one where the device has it.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
    } else {
        Logger.log(TAG, "Enable built-in AEC if device supports it")
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false)
    }
    if (parameters.disableBuiltInNS) {
        Logger.log(TAG, "Disable built-in NS even if device supports it")
        // The same pattern applies to noise suppression: true forces WebRTC's own suppressor.
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
    } else {
        Logger.log(TAG, "Enable built-in NS if device supports it")
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false)
    }
    // The record and track error callbacks only log. They are static on the voiceengine classes,
    // so a later call replaces them.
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
    // The returned module is built with JavaAudioDeviceModule defaults; none of the parameters
    // above are passed to the builder.
    return JavaAudioDeviceModule.builder(context)
            .createAudioDeviceModule()
}
// endregion

// Telecom call-kit glue: creating the audio device module, opening the call view,
// pushing a call to the system, and sending DTMF tones.
val onIsCallAnswered: suspend (Int) -> Unit = {
    try {
        // These four lambdas are the telecom callbacks that pushCall14 passes to addCall. Each
        // only logs and records any exception, so answering, disconnecting or changing activity
        // through the system does not change the NexusCall here.
        Logger.log("TelecomManager14: onAnswer", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}

val onIsCallDisconnected: suspend (DisconnectCause) -> Unit = { cause ->
    try {
        // The disconnect cause is received but not inspected.
        Logger.log("TelecomManager14: onSetInactive", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}


val onIsCallActive: suspend () -> Unit = {
    try {
        Logger.log("TelecomManager14: onActive", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}

val onIsCallInactive: suspend () -> Unit = {
    try {
        Logger.log("TelecomManager14: onSetInactive", "true")
    } catch (e: Exception) {
        Logger.recordException(e)
    }
}


fun CallManager.createJavaAudioDevice(context: Context): AudioDeviceModule {


    // useOpenSLES only decides whether a log line is written; the module below is the same either
    // way.
    if (parameters.useOpenSLES) {
    } else {
        Logger.log(TAG,"External OpenSLES ADM not implemented yet.")
    }
    // Set audio record error callbacks.
    val audioRecordErrorCallback = object : JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(errorMessage: String) {
            Logger.log(TAG,"onWebRtcAudioRecordInitError: $errorMessage")
        }

        override fun onWebRtcAudioRecordStartError(
            errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode, errorMessage: String
        ) {
            Logger.log(TAG,"onWebRtcAudioRecordStartError: $errorCode. $errorMessage")
        }

        override fun onWebRtcAudioRecordError(errorMessage: String) {
            Logger.log(TAG,"onWebRtcAudioRecordError: $errorMessage")
        }
    }

    val audioTrackErrorCallback = object : JavaAudioDeviceModule.AudioTrackErrorCallback {
        override fun onWebRtcAudioTrackInitError(errorMessage: String) {
            Logger.log(TAG, "onWebRtcAudioTrackInitError: $errorMessage")
        }

        override fun onWebRtcAudioTrackStartError(
            errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode, errorMessage: String
        ) {
            Logger.log(TAG,"onWebRtcAudioTrackStartError: $errorCode. $errorMessage")
        }

        override fun onWebRtcAudioTrackError(errorMessage: String) {
            Logger.log(TAG,"onWebRtcAudioTrackError: $errorMessage")
        }
    }

    // The flags are negated: disableBuiltInAEC true turns the hardware echo canceller off, and the
    // same holds for noise suppression.
    return JavaAudioDeviceModule.builder(context).setUseHardwareAcousticEchoCanceler(!parameters.disableBuiltInAEC)
        .setUseHardwareNoiseSuppressor(!parameters.disableBuiltInNS)
        .setAudioRecordErrorCallback(audioRecordErrorCallback)
        .setAudioTrackErrorCallback(audioTrackErrorCallback)
        .createAudioDeviceModule()
}


fun CallManager.openCallView(call: NexusCall) {
    val app=AppUIController.getApplication()
    // Without an application nothing opens. The decision below runs on the Main dispatcher, so
    // openCallView returns before the view or the push happens.
    if (app != null) {
        CoroutineScope(Dispatchers.Main).launch {
            // An incoming call while the app is in the background, on Android 13 (TIRAMISU) or
            // later with a telecom helper present, goes to the system through pushCall14. Every
            // other case starts CallService with the call's local id.
            if (CallUtils.appInBackground(app) && call.incoming &&Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU && telecom!=null){
                Log.e(TAG, "openCallView:push 14 " )
                pushCall14(call)
            }else{
                Log.e(TAG, "openCallView:push 13 " )
                CallService.getInstance(app,call.id,call.incoming)
            }
        }
    }
}
private suspend fun CallManager.pushCall14(call: NexusCall){
    try {
        // Any exception, including a missing application, is logged and the call is not pushed to
        // the system.
        if (application==null) throw Exception("Application not found in Call lib")
        val context=application as Application
        // The name and avatar come from the first participant whose account is not ours; a missing
        // name falls back to User.
        val account=call.participants.firstOrNull { it.account?.accountId != NCPCore.getInstance().currentAccount?.accountId }
        val title =  account?.account?.displayName ?: "User"
        val avatar =  account?.account?.displayAvatar
        // The direction is always incoming, and the call type follows whether the call type is
        // video.
        val att = CallAttributesCompat(
            displayName = title,
            address =  Uri.fromParts("CallScheme", "", ""),
            CallAttributesCompat.DIRECTION_INCOMING,
            if (call.type.isVideo()) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            14
        )
        telecom?.addCall(att, onIsCallAnswered, onIsCallDisconnected, onIsCallActive, onIsCallInactive) {
            // The block runs once addCall has registered the call with the system. Posting with
            // the shared NOTIFICATION_ID replaces any earlier notification with that id.
            val notification = NotificationUtils.getInstance(context).getCallNotification(call,title, avatar, true)
            // Check notification permission first
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // We have permission, show the notification
                NotificationUtils.getInstance(context).notificationManager.notify(NotificationUtils.NOTIFICATION_ID, notification)
            } else {
                // Handle the case where permission isn't granted
                Logger.log(TAG,"pushCall: Notification permission not granted")
            }
        }
    }catch (e: Exception){
        Logger.log(TAG,"pushCall: $e")
    }
}


fun CallManager.sendDTMF(callId: String, dtmf: String? , txt:String?) {
    // An unknown callId is silently ignored. The tone goes out on the socket before this returns,
    // so tones leave in the order pressed; the answer is awaited on scope.
    lookupCall(callId)?.let{
        scope.launch(start = CoroutineStart.UNDISPATCHED) { it.info(dtmf, txt) }
    }
}

private fun CallManager.getSizeOfVideo(isFrontCamera: Boolean): Size {
    return if (isFrontCamera)
        Size(640, 480)
    else
        Size(640, 480)
}


fun CallManager.onMediaButtonEvent(event: KeyEvent){
    Log.e("TAG", "onMediaButtonEvent: $event")

}

private suspend fun CallManager.rateCall(nexusCall: NexusCall) {
    // Calls without a server id, or never connected, return at once and add nothing to callTime.
    if (nexusCall.serverId == null || nexusCall.connectedAt == null) return
    val callId = nexusCall.serverId!!
    val endpointId = nexusCall.endpointId
    // Duration in milliseconds from connection until now; for example, a call connected 90 000 ms
    // ago gives 90 000.
    val callDuration = System.currentTimeMillis() - nexusCall.connectedAt!!

    val callKit = NCPCore.getInstance().getCallKit()
    // callTime adds up the connected time of every rated call on the call kit instance.
    callKit.callTime += callDuration

    // The questionnaire is asked for in the current language, for the video or audio category and
    // the server type of the call.
    val params = CallQualityGet.Params(
        lang = NCPCore.currentLanguage,
        type = if (nexusCall.type.isVideo()) CallQualityGet.CategoryType.video else CallQualityGet.CategoryType.audio,
        callType = nexusCall.type.getServerType()
    )

    val startRateCallRequest = CallQualityGet(params)

    val networkController = core.network

    // The quality request is always sent over the socket
    val requestType = NetworkController.RequestType.SOCKET


    // Suspends until one path resumes cont, either with the decoded reply or with an error model.
    // Errors are turned into models and never thrown, so rateCall always gets a ResponseModel
    // back.
    val endpointResponse = suspendCancellableCoroutine<ResponseModel<CallQualityGet.Response>> { cont ->

        val socketCallback: (String) -> Unit = { responseString ->
            try {
                val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                val result = adapter.fromJson(responseString)

                if (result != null) {
                    cont.resume(result)
                } else {
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestNetworkError
                    ))
                }
            } catch (e: Exception) {
                Logger.log("${networkController.TAG}:decode", e, true)
                cont.resume(ResponseModel(
                    method = startRateCallRequest.method,
                    id = startRateCallRequest.id,
                    version = startRateCallRequest.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                ))
            }
        }

        // requestType is fixed to SOCKET above, so the socket branch runs.
        when(
            requestType
        ){

            NetworkController.RequestType.SOCKET -> {

                // Fails the request when no answer arrives within five seconds
                val timer = Timer()
                try {

                    val requestCallMessagePayload = RequestModel(
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestString = adapter.toJson(requestCallMessagePayload)


                    // After 5 000 ms the task resumes with requestTimeOutError, cancels its own
                    // timer and removes the pending entry. The WebSocketRequest carries this timer
                    // as its timeout.
                    timer.schedule(timerTask {

                        cont.resume(
                            ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                version = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestTimeOutError
                            )
                        )

                        timer.cancel()
                        networkController.requests.remove(startRateCallRequest.id)
                        Log.e(networkController.TAG, "TimeOut: ${startRateCallRequest.method}")

                    }, 5 * 1000)


                    val requestModel = NetworkController.WebSocketRequest(
                        id = startRateCallRequest.id,
                        byteString = ByteString.of(*requestString.toByteArray()),
                        sent = false,
                        timeOut = timer,
                        completion = socketCallback
                    )


                    // The entry is stored before sending. If the socket is neither SYNCED nor
                    // CONNECTED, it stays unsent with sent false; otherwise it is sent now, marked
                    // sent and stored again.
                    networkController.requests[startRateCallRequest.id] = requestModel
                    if (networkController.currentState == NetworkController.ConnectionState.SYNCED || networkController.currentState == NetworkController.ConnectionState.CONNECTED) {
                        networkController.socket.sendRequest(requestModel.byteString)
                        requestModel.sent = true
                        networkController.requests[startRateCallRequest.id] = requestModel
                        Logger.log(networkController.TAG,"sendRequest: $requestString", false, Logger.LogType.Debug)
                    } else {
                        networkController.requests[startRateCallRequest.id] = requestModel
                    }


                } catch (e: Exception) {
                    // On an encoding failure the timer is cancelled and the entry removed before
                    // resuming, so the timeout cannot resume cont a second time.
                    Logger.log(networkController.TAG, e.message ?: e.toString(), startRateCallRequest.method, true)
                    timer.cancel()
                    networkController.requests.remove(startRateCallRequest.id)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }
            // The HTTP branches post the same payload under a fresh UUID id, with headers and URL
            // from the account config. Only HTTP_DEFAULT uses the default config, and HTTP_AUTH
            // passes true as the first argument to getHeaders.
            NetworkController.RequestType.HTTP -> {
                try {

                    startRateCallRequest.id = UUID.randomUUID().toString()

                    val requestPayload = RequestModel(
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestBody = adapter.toJson(requestPayload)

                    Logger.log(networkController.TAG, "request: $requestBody", false)


                    val headers: Headers
                    val url: String

                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(false, true)
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                        url = networkController.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(requestBody.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(url)
                        .build()


                    // enqueue returns at once; the callbacks resume cont later on OkHttp's
                    // threads, with a network error model for a failure, a non-success status or
                    // an unreadable body.
                    val call: Call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${networkController.TAG}:onFailure", e, true)
                            cont.resume(ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                version = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestNetworkError
                            ))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val responseBody = response.body?.string()

                            Logger.log(networkController.TAG, "responseBody: $responseBody")

                            if (response.isSuccessful && responseBody != null) {

                                try {
                                    val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                                    val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                                    val result = adapter.fromJson(responseBody)

                                    if (result != null) {
                                        cont.resume(result)
                                    } else {
                                        cont.resume(ResponseModel(
                                            method = startRateCallRequest.method,
                                            id = startRateCallRequest.id,
                                            version = startRateCallRequest.version,
                                            result = null,
                                            error = EndpointError.requestNetworkError
                                        ))
                                    }
                                } catch (e: Exception) {
                                    Logger.log("${networkController.TAG}:decode", e, true)
                                    cont.resume(ResponseModel(
                                        method = startRateCallRequest.method,
                                        id = startRateCallRequest.id,
                                        version = startRateCallRequest.version,
                                        result = null,
                                        error = EndpointError.requestNetworkError
                                    ))
                                }
                            } else {
                                cont.resume(ResponseModel(
                                    method = startRateCallRequest.method,
                                    id = startRateCallRequest.id,
                                    version = startRateCallRequest.version,
                                    result = null,
                                    error = EndpointError.requestNetworkError
                                ))
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log("${networkController.TAG}:encode", e, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }
            // Same steps as the HTTP branch; here the header choice passes true for the HTTP_AUTH
            // argument.
            NetworkController.RequestType.HTTP_AUTH ->{
                try {

                    startRateCallRequest.id = UUID.randomUUID().toString()

                    val requestPayload = RequestModel(
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestBody = adapter.toJson(requestPayload)

                    Logger.log(networkController.TAG, "request: $requestBody", false)


                    val headers: Headers
                    val url: String

                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(false, true)
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                        url = networkController.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(requestBody.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(url)
                        .build()


                    val call: Call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${networkController.TAG}:onFailure", e, true)
                            cont.resume(ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                version = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestNetworkError
                            ))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val responseBody = response.body?.string()

                            Logger.log(networkController.TAG, "responseBody: $responseBody")

                            if (response.isSuccessful && responseBody != null) {

                                try {
                                    val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                                    val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                                    val result = adapter.fromJson(responseBody)

                                    if (result != null) {
                                        cont.resume(result)
                                    } else {
                                        cont.resume(ResponseModel(
                                            method = startRateCallRequest.method,
                                            id = startRateCallRequest.id,
                                            version = startRateCallRequest.version,
                                            result = null,
                                            error = EndpointError.requestNetworkError
                                        ))
                                    }
                                } catch (e: Exception) {
                                    Logger.log("${networkController.TAG}:decode", e, true)
                                    cont.resume(ResponseModel(
                                        method = startRateCallRequest.method,
                                        id = startRateCallRequest.id,
                                        version = startRateCallRequest.version,
                                        result = null,
                                        error = EndpointError.requestNetworkError
                                    ))
                                }
                            } else {
                                cont.resume(ResponseModel(
                                    method = startRateCallRequest.method,
                                    id = startRateCallRequest.id,
                                    version = startRateCallRequest.version,
                                    result = null,
                                    error = EndpointError.requestNetworkError
                                ))
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log("${networkController.TAG}:encode", e, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }
            // Same steps again, but headers and URL come from the default config, with false for
            // the auth argument.
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {

                    startRateCallRequest.id = UUID.randomUUID().toString()

                    val requestPayload = RequestModel(
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        method = startRateCallRequest.method,
                        params = startRateCallRequest.params
                    )

                    val type = object : TypeToken<RequestModel<CallQualityGet.Params>>() {}.type

                    val adapter: JsonAdapter<RequestModel<CallQualityGet.Params>> = networkController.core.json.adapter(type)

                    val requestBody = adapter.toJson(requestPayload)

                    Logger.log(networkController.TAG, "request: $requestBody", false)


                    val headers: Headers
                    val url: String

                    if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = networkController.defaultConfig.getHeaders(false, true)
                        url = networkController.defaultConfig.httpUrl
                    } else {
                        headers = networkController.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, networkController.defaultConfig.apiKey)
                        url = networkController.accountConfig.httpUrl
                    }

                    val request = Request.Builder()
                        .headers(headers)
                        .post(requestBody.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(url)
                        .build()


                    val call: Call = networkController.apiClient.newCall(request)
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Logger.log("${networkController.TAG}:onFailure", e, true)
                            cont.resume(ResponseModel(
                                method = startRateCallRequest.method,
                                id = startRateCallRequest.id,
                                version = startRateCallRequest.version,
                                result = null,
                                error = EndpointError.requestNetworkError
                            ))
                        }

                        override fun onResponse(call: Call, response: Response) {

                            val responseBody = response.body?.string()

                            Logger.log(networkController.TAG, "responseBody: $responseBody")

                            if (response.isSuccessful && responseBody != null) {

                                try {
                                    val type = object : TypeToken<ResponseModel<CallQualityGet.Response>>() {}.type
                                    val adapter: JsonAdapter<ResponseModel<CallQualityGet.Response>> = networkController.core.json.adapter(type)

                                    val result = adapter.fromJson(responseBody)

                                    if (result != null) {
                                        cont.resume(result)
                                    } else {
                                        cont.resume(ResponseModel(
                                            method = startRateCallRequest.method,
                                            id = startRateCallRequest.id,
                                            version = startRateCallRequest.version,
                                            result = null,
                                            error = EndpointError.requestNetworkError
                                        ))
                                    }
                                } catch (e: Exception) {
                                    Logger.log("${networkController.TAG}:decode", e, true)
                                    cont.resume(ResponseModel(
                                        method = startRateCallRequest.method,
                                        id = startRateCallRequest.id,
                                        version = startRateCallRequest.version,
                                        result = null,
                                        error = EndpointError.requestNetworkError
                                    ))
                                }
                            } else {
                                cont.resume(ResponseModel(
                                    method = startRateCallRequest.method,
                                    id = startRateCallRequest.id,
                                    version = startRateCallRequest.version,
                                    result = null,
                                    error = EndpointError.requestNetworkError
                                ))
                            }
                        }
                    })
                } catch (e: Exception) {
                    Logger.log("${networkController.TAG}:encode", e, true)
                    cont.resume(ResponseModel(
                        method = startRateCallRequest.method,
                        id = startRateCallRequest.id,
                        version = startRateCallRequest.version,
                        result = null,
                        error = EndpointError.requestEncodeError
                    ))
                }
            }

        }
    }

    val callQuality = endpointResponse.result?.callQuality
    // The dialog appears only when the server returned a questionnaire and the call lasted at
    // least askAfter seconds. For example, askAfter 30 needs at least 30 000 ms.
    if (callQuality != null && callDuration >= callQuality.askAfter * 1000) {

        if (qualityDelegate?.activity != null) {
            qualityDelegate?.activity?.let {
                // A destroyed or finishing activity makes rateCall return here, before the error
                // check at the end.
                if (it.isDestroyed || it.isFinishing) return

                // rateCall runs on the IO coroutine started by remove, so the dialog is shown
                // through runOnUiThread.
                it.runOnUiThread {
                    CallQualityDialog
                        .getInstance(it)
                        .showCallQualityDialog(
                            rateStruct = RateCallStruct(callQuality = callQuality, callId = callId, endpointId = endpointId, duration = callDuration)
                        )
                }
            }

        } else Logger.log("CallManager:rateCall", "CallManager.qualityDelegate not initialized")
    }

    // An error in the reply is logged whether or not a dialog was shown, unless the activity check
    // above returned first.
    if (endpointResponse.error != null) Logger.log("CallManager:rateCall", endpointResponse.error!!)
}

private fun CallManager.sendStats(nexusCall: NexusCall) {
    // Calls without a server id or never connected are skipped, and so is every call when no
    // application is set.
    if (nexusCall.serverId == null || nexusCall.connectedAt == null) return
    val callId = nexusCall.serverId!!
    val context = application ?: return

    // getStats answers asynchronously. The final report goes to CallStatistics.sendStats with the
    // totals and candidates gathered by startGetStat, under the server call id and this endpoint's
    // id.
    nexusCall.peerConnection.getStats(RTCStatsCollectorCallback { report ->
        CallStatistics.sendStats(
            context,
            endpointId = nexusCall.endpointId,
            report = report,
            totalStats = nexusCall.totalStats,
            localCandidates = nexusCall.statsCandidates,
            callId = callId
        )
    })
}
