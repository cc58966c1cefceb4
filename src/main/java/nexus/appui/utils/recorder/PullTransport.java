/*
 * Runs a blocking read loop: start takes the prepared AudioRecord from the source and copies each
 * read to the stream. stop and pause, called from another thread, steer the loop through two
 * volatile flags. Listener callbacks are posted to the UI thread, and the record is stopped and
 * released when the loop ends.
 */
package nexus.appui.utils.recorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Moves audio from a PullableSource to an output stream, chunk by chunk, and hands each chunk to
 * an optional listener on the UI thread.
 */
public interface PullTransport {

    /**
     * Reads and writes until stop() is called; it blocks the calling thread meanwhile.
     */
    void start(OutputStream outputStream) throws IOException;

    void stop();

    /**
     * While paused, audio is still read but not written.
     */
    void pause(boolean paused);

    PullableSource pullableSource();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    final class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private final WavRecorder.UiThread uiThread = new WavRecorder.UiThread();
        /**
         * Volatile so that writes from stop and pause on other threads are seen by the loop.
         */
        private volatile boolean pull;
        private volatile boolean paused;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public Default(PullableSource source) {
            this(source, null);
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            pull = true;
            AudioRecord audioRecord = source.preparedToBePulled();
            boolean sixteenBit = source.config().bitsPerSample() == 16;
            try {
                while (pull) {
                    // A new buffer is made on every pass, so a chunk posted to the listener is not
                    // overwritten by the next read.
                    byte[] buffer = new byte[source.minimumBufferSize()];
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // Zero or negative counts, which mean errors or no data, and reads made while
                    // paused are skipped: they are neither written nor reported.
                    if (read <= 0 || paused) continue;
                    final AudioChunk chunk = new AudioChunk.Bytes(buffer, read, sixteenBit);
                    if (listener != null) {
                        uiThread.execute(() -> listener.onAudioChunkPulled(chunk));
                    }
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                // Runs even when a write throws, so the record never outlives the loop.
                audioRecord.stop();
                audioRecord.release();
            }
        }

        @Override
        public void stop() {
            // Only clears the flag; the loop ends after the read in progress returns.
            pull = false;
        }

        @Override
        public void pause(boolean paused) {
            this.paused = paused;
        }

        @Override
        public PullableSource pullableSource() {
            return source;
        }
    }
}
