// Stand-in of the WebRTC media engine (org.webrtc) for the JVM, where the real library's native part can't
// load; see PeerConnection. It carries no media.
package org.webrtc.audio;

import android.content.Context;

/** Keeps its settings; there is no audio device to open. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public static class Builder {
        private boolean hardwareAec = true;
        private boolean hardwareNs = true;

        private Builder() {}

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { hardwareAec = use; return this; }

        public Builder setUseHardwareNoiseSuppressor(boolean use) { hardwareNs = use; return this; }

        /**
         * This setter and the audio track one below drop their callback, so no audio error is ever
         * reported; the real builder keeps both and calls them when recording or playback fails.
         */
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    private boolean speakerMute;
    private boolean microphoneMute;

    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) { return new Builder(); }

    @Override public void release() {}

    @Override public void setSpeakerMute(boolean mute) { speakerMute = mute; }

    @Override public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
}
