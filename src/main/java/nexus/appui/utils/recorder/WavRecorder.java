/*
 * Entry point for WAV recording: wav() builds a Wav from a PullTransport and an output File and
 * returns it as a Recorder, which has start, pause, resume and stop calls. ThreadAction decides
 * where a Runnable runs, and UiThread posts it to the main thread.
 */
package nexus.appui.utils.recorder;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("WeakerAccess,unused")
public final class WavRecorder {

    private WavRecorder() {

    }

    /**
     * Creates a WAV recorder that reads audio from the given transport and writes it to the given file.
     */
    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    public interface Recorder {

        void startRecording();

        void pauseRecording();

        void resumeRecording();

        void stopRecording() throws IOException;

        interface OnSilenceListener {

            void onSilence(long silenceTime);
        }
    }

    interface ThreadAction {

        void execute(Runnable runnable);
    }

    static final class UiThread implements ThreadAction {

        /**
         * Static and bound to the main looper, so posted actions run on the UI thread whichever
         * thread calls execute.
         */
        private static final Handler handler = new Handler(Looper.getMainLooper());

        public void execute(Runnable action) {
            handler.post(action);
        }
    }
}
