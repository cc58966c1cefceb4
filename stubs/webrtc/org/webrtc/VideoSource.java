// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

/** Takes the capturer's start and stop; the stand-in capturers deliver no frames. */
public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}

        @Override public void onCapturerStopped() {}

        @Override public void onFrameCaptured(VideoFrame frame) {}
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return capturerObserver; }
}
