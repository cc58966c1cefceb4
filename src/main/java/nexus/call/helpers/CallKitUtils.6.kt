package nexus.call.helpers

import kotlinx.coroutines.launch
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.callKit
import nexus.call.utils.CallAudioManager
import nexus.call.utils.CallStatistics
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.core.util.Logger
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpTransceiver
import org.webrtc.SurfaceTextureHelper
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

fun CallManager.addVideoStream(call: NexusCall) {
    // Video is added at most once per call, and only after the call is connected.
    if (call.localVideoTrack != null || call.connectedAt == null) return

    val videoSource = pcFactory.createVideoSource(false)
    // The capturer lives on the CallManager and is reused. stopCamera clears it, so the next call
    // to this function creates a new one.
    if (capturer == null) {
        val surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)

        capturer = createVideoCapturer(null)
        capturer?.initialize(surfaceTextureHelper, application, videoSource?.capturerObserver)
    }

        val localStreamId = "stream_${call.endpointId}"
        val localVideoTrack = pcFactory.createVideoTrack("video_${UUID.randomUUID()}", videoSource)
        call.localVideoTrack = localVideoTrack
        call.localVideoEnabled = true
        // send video
        // if already have video transceiver find it
        // else create new
        val tr = call.peerConnection.transceivers.firstOrNull { t ->
            t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
                    (t.direction != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY && t.direction != RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        }
        if (tr != null) {
            Logger.log("CallKit", "addVideoStream:found transciver ${tr.direction} ${tr.mid}")
            when (tr.direction) {
                RtpTransceiver.RtpTransceiverDirection.INACTIVE -> {
                    tr.sender.setStreams(listOf(localStreamId))
                    tr.sender?.setTrack(localVideoTrack as MediaStreamTrack, false)
                    tr.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                }

                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> {
                    tr.sender.setStreams(listOf(localStreamId))
                    tr.sender?.setTrack(localVideoTrack as MediaStreamTrack, false)
                    tr.direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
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
            // With no transceiver to reuse, addTrack creates one for the local stream id.
            call.peerConnection.addTrack(localVideoTrack, listOf(localStreamId))
        }
            call.myEndpoint?.setVideoTrack(localVideoTrack)
            uiDelegate?.callLocalVideoTrack(call, localVideoTrack)
            // Capture starts only after the track is attached and the UI has been given it.
            capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
}

fun CallManager.removeVideoStream(call: NexusCall) {
    val myParticipant =
        call.participants.firstOrNull { p ->
            p.id == call.endpointId
        }

    if(myParticipant == null)
        return


    // The own participant must exist and a video sender must be present, or nothing is changed.
    val toRemove = call.peerConnection.senders.filter { s  -> s.track()?.kind() == "video" }

    if(toRemove.isEmpty())
        return

    call.localVideoTrack = null
    call.localVideoEnabled = false
    call.myEndpoint?.setVideoTrack(null)
    // This also clears the shared capturer, but only when the call is marked as capturing.
    stopCamera(call)

    // Participant tracks are matched by the sender's track id, so they are removed before
    // removeTrack detaches that track.
    toRemove.forEach { r ->
        myParticipant?.tracks?.removeAll { t ->
            t.video?.id == r.track()?.id()
        }
        call.peerConnection.removeTrack(r)
    }

    uiDelegate?.callLocalVideoTrack(call, null)
}

fun CallManager.stopCamera(call: NexusCall) {
    Logger.log("CallKit", "stopCamera")
    if (call.isCapturing) {
        capturer?.stopCapture()
        capturer = null
        call.isCapturing = false

        call.myEndpoint?.setVideoTrack(null)

        uiDelegate?.callLocalVideoTrack(call, null)
    }
}

fun CallManager.startCaptureFront(call: NexusCall) {
    Logger.log("CallKit", "startCaptureFront")
    if (call.isCapturing) {
        capturer?.stopCapture()
    }
    call.isFrontCamera = true

    // This cast throws if the capturer is not a camera capturer.
    val cv = capturer as CameraVideoCapturer?
    if (!call.isFrontCamera && cv != null) {
        cv.switchCamera(null)
    }

    try {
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

    call.isFrontCamera = false

    val cv = capturer as CameraVideoCapturer?
    if (call.isFrontCamera && cv != null) {
        cv.switchCamera(null)
    }

    try {
        capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
        call.isCapturing = true
        uiDelegate?.callLocalVideoTrack(call, call.localVideoTrack)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

suspend fun CallManager.switchCamera(call: NexusCall) {
    // Goes through the call actor so the camera switch is ordered with the call's other messages.
    call.callActor.send(CallMessage.SwitchCamera(call))
}

fun CallManager.play(call: NexusCall, sound: SoundType) {
    when (sound) {
        // Ringing plays the beep once without a timer. Sound types other than RINGING and INCOMING
        // play nothing.
        SoundType.RINGING -> ringManager?.let { it.playSoundWithoutTimer(it.beepId) }
        SoundType.INCOMING -> ringManager?.ringIncoming(core.callKit.callVibration)
        else -> {
        }
    }
}


fun CallManager.stopPlayingSounds() {
    this.ringManager?.stop()
    this.ringManager?.stopSound()
}

fun CallManager.speaker(call: NexusCall, isEnabled: Boolean) {
    call.isSpeaker = isEnabled
    audioManager?.setDefaultAudioDevice(if (isEnabled) CallAudioManager.AudioDevice.SPEAKER_PHONE else CallAudioManager.AudioDevice.EARPIECE)
}

suspend fun CallManager.startGetStat(call: NexusCall) {
    // Without an application, no statistics are collected.
    val app = application ?: return
    val account = NCPCore.instance.account
    val frequency = account.getAccountSettings()?.settingsParams?.app?.networkStats?.callStats?.frequencyS
    // The setting is in seconds and is stored in milliseconds; for example, 5 becomes 5000. The
    // default is 3000. The value is shared by all calls.
    CallStatistics.statsFrequency =
        if (frequency != null) (frequency * 1000).toLong() else 3000L
    // One timer per call, so repeated calls do not stack samplers. Sampling starts at once and
    // runs on a daemon thread.
    if (call.statTimer == null) {
        try {
            call.statTimer = Timer(true)
            call.statTimer?.schedule(
                object : TimerTask() {
                    override fun run() {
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
    call.pingTimer = Timer(true)
    call.pingTimer?.schedule(object : TimerTask() {
        override fun run() {
            // The call is looked up by id on every tick, and pings are sent only once a server id
            // exists.
            val call = lookupCall(callId)
            call?.serverId?.let { serverId ->
                scope.launch {
                    pingCall(serverId, call)
                }
            }
        }
    }, 0, 15000L)
}
