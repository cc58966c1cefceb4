// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static boolean webRtcBasedAcousticEchoCanceler;
    private static boolean webRtcBasedNoiseSuppressor;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) { webRtcBasedAcousticEchoCanceler = enable; }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) { webRtcBasedNoiseSuppressor = enable; }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() { return webRtcBasedAcousticEchoCanceler; }

    public static synchronized boolean useWebRtcBasedNoiseSuppressor() { return webRtcBasedNoiseSuppressor; }
}
