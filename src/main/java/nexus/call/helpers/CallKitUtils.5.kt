package nexus.call.helpers

import kotlinx.coroutines.launch
import nexus.appui.AppUIController
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.call.methods.requests.CallQualitySet
import nexus.core.controllers.NetworkController
import nexus.core.util.Logger
import org.webrtc.MediaConstraints
import org.webrtc.SurfaceTextureHelper

fun CallManager.setCallQuality(callId: String, endpointId: String, callDuration: Int, stars: Int, answers: Array<CallQualitySet.QualityAnswer>?) {
    // Runs in the background; failures are only logged, and the caller gets no result.
    scope.launch {
        val params = CallQualitySet.Params(callId, endpointId, callDuration, stars,answers)
        val qualityRequest = CallQualitySet(params)

        val response = core.network.request(qualityRequest, requestType = NetworkController.RequestType.SOCKET)
        val result = response.result
        response.error?.let { Logger.log(it) }
    }
}

fun CallManager.muteAudioTracks(call: NexusCall, isEnabled: Boolean) {
    try {
        // Only the enabled flag changes; senders stay on the connection, so this adds or removes
        // no tracks.
        call.peerConnection.senders.forEach { sender ->

            // Only audio senders are toggled
            if (sender.track()?.kind() == "audio") {
                sender.track()?.setEnabled(isEnabled)
            }
        }
        // mute local
        call.setLocalAudioEnabled(isEnabled)
    } catch (e: Exception) {
        // Errors are logged and swallowed; if the loop throws, the local audio flag is left
        // unchanged.
        Logger.log("muteAudioTracks", e)
    }
}

fun CallManager.addLocalTracks(call: NexusCall, audio: Boolean, video: Boolean) {
    // Audio and video are added under one stream id, so the remote side can group them as one
    // stream; for endpointId "42" this gives "stream_42", "audio_42" and "video_42".
    val sharedIdStream = "stream_${call.endpointId}"

    // Add local audio track (if enabled)
    if (audio) {
        val audioSource = pcFactory.createAudioSource(MediaConstraints())
        val localAudioTrack = pcFactory.createAudioTrack("audio_${call.endpointId}", audioSource)
        call.setLocalAudioTrack(localAudioTrack)
        call.setLocalAudioEnabled(true)

        call.peerConnection.addTrack(localAudioTrack, listOf(sharedIdStream))
    }

    // Add local video track (if enabled)
    if (video) {
        val videoSource = pcFactory.createVideoSource(false)

        // The capturer is created and initialized only when none exists; later calls reuse it as
        // it stands.
        if (capturer == null) {
            val surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.eglBaseContext)
            capturer = createVideoCapturer(AppUIController.application)
            capturer?.initialize(surfaceTextureHelper, application, videoSource?.capturerObserver)
        }

        val localVideoTrack = pcFactory.createVideoTrack("video_${call.endpointId}", videoSource)
        call.setLocalVideoTrack(localVideoTrack)

        call.peerConnection.addTrack(localVideoTrack, listOf(sharedIdStream))
        call.setLocalVideoEnabled(true)

        call.myEndpoint?.setVideoTrack(localVideoTrack)
        uiDelegate?.callLocalVideoTrack(call, localVideoTrack)

        capturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
    }
}
