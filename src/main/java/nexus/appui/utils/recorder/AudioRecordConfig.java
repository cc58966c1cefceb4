/*
 * Describes how audio is captured. The last two values are derived from the encoding and the
 * channel mask, and PullTransport reads bitsPerSample to tell how chunk bytes form samples.
 */
package nexus.appui.utils.recorder;

import android.media.AudioFormat;

/**
 * The AudioRecord settings: source (MediaRecorder.AudioSource), PCM encoding, channel mask and
 * sample rate in Hz.
 */
public interface AudioRecordConfig {

    int audioSource();

    int audioEncoding();

    int channelPositionMask();

    int frequency();

    /**
     * 16 for ENCODING_PCM_16BIT, else 8.
     */
    int bitsPerSample();

    /**
     * 2 for a stereo input mask, else 1.
     */
    int channels();

    /**
     * Holds the four values as given, without checking them.
     */
    final class Default implements AudioRecordConfig {
        private final int audioSource;
        private final int audioEncoding;
        private final int channelPositionMask;
        private final int frequency;

        public Default(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            this.audioSource = audioSource;
            this.audioEncoding = audioEncoding;
            this.channelPositionMask = channelPositionMask;
            this.frequency = frequency;
        }

        @Override
        public int audioSource() {
            return audioSource;
        }

        @Override
        public int audioEncoding() {
            return audioEncoding;
        }

        @Override
        public int channelPositionMask() {
            return channelPositionMask;
        }

        @Override
        public int frequency() {
            return frequency;
        }

        @Override
        public int bitsPerSample() {
            // ENCODING_PCM_16BIT gives 16; 8-bit PCM and every other encoding give 8.
            return audioEncoding == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
        }

        @Override
        public int channels() {
            // Only a mask equal to CHANNEL_IN_STEREO counts as 2 channels; mono and any other mask
            // give 1.
            return channelPositionMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        }
    }
}
