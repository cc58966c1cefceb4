// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) { this.applicationContext = applicationContext; }

        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) { this.applicationContext = applicationContext; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(applicationContext); }
        }
    }

    public static class Builder {
        private Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }

        public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) { return this; }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private PeerConnectionFactory() {}

    /**
     * Nothing is loaded here, whereas the engine's initialize loads its native library.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    /**
     * The configuration and constraints are ignored, and a connection is always returned, whereas
     * the engine may return null.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public void dispose() {}
}
