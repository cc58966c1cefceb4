package nexus.call.utils

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Hands each frame on to its current target; frames arriving without a target are dropped.
 */
class ProxyVideoSink : VideoSink {
    private var target: VideoSink? = null

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }

    @Synchronized
    fun setTarget(target: VideoSink?) {
        this.target = target
    }
}
