package nexus.appui.utils.recorder;

import android.annotation.SuppressLint;
import android.media.AudioRecord;

/**
 * Where PullTransport reads audio from: an AudioRecord built from the config, and the buffer
 * size to read with.
 */
public interface PullableSource {

    AudioRecordConfig config();

    int minimumBufferSize();

    /**
     * A new AudioRecord, already recording. Needs the RECORD_AUDIO permission.
     */
    AudioRecord preparedToBePulled();

    final class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int minimumBufferSize;

        public Default(AudioRecordConfig config) {
            this.config = config;
            this.minimumBufferSize = AudioRecord.getMinBufferSize(config.frequency(),
                    config.channelPositionMask(), config.audioEncoding());
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int minimumBufferSize() {
            return minimumBufferSize;
        }

        @SuppressLint("MissingPermission")
        @Override
        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.audioSource(), config.frequency(),
                    config.channelPositionMask(), config.audioEncoding(), minimumBufferSize);
            audioRecord.startRecording();
            return audioRecord;
        }
    }
}
