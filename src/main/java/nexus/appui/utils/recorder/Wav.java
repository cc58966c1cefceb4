/*
 * startRecording creates the file, writes 44 zero bytes and starts a thread named WavRecorder that
 * hands the open stream to pullTransport.start. pauseRecording and resumeRecording only toggle the
 * transport's pause flag. stopRecording must come after startRecording: it stops the transport,
 * waits for the thread, closes the stream and throws any IOException the thread stored. Only after
 * that does it overwrite the first 44 bytes with a header built from the source's config and the
 * file's length.
 */
package nexus.appui.utils.recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Records through a PullTransport into a WAV file: a 44-byte header is reserved at the start and
 * filled in with the final sizes when recording stops.
 */
final class Wav implements WavRecorder.Recorder {
    private static final int HEADER_SIZE = 44;
    private final PullTransport pullTransport;
    private final File file;
    private OutputStream outputStream;
    private Thread thread;
    /**
     * Written by the recording thread and read by stopRecording after the join; volatile makes
     * that write visible across threads.
     */
    private volatile IOException failure;

    Wav(PullTransport pullTransport, File file) {
        this.pullTransport = pullTransport;
        this.file = file;
    }

    @Override
    public void startRecording() {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A zero placeholder, so audio data starts at byte 44 and writeHeader can overwrite
            // the header in place.
            out.write(new byte[HEADER_SIZE]);
            outputStream = out;
        } catch (IOException e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
            }
            // The stream is closed before failing, with any close error attached as suppressed,
            // and no recording thread is started.
            throw new IllegalStateException("Cannot write " + file, e);
        }
        thread = new Thread(() -> {
            try {
                pullTransport.start(outputStream);
            } catch (IOException e) {
                failure = e;
            }
        }, "WavRecorder");
        thread.start();
    }

    @Override
    public void pauseRecording() {
        pullTransport.pause(true);
    }

    @Override
    public void resumeRecording() {
        pullTransport.pause(false);
    }

    @Override
    public void stopRecording() throws IOException {
        pullTransport.stop();
        if (thread != null) {
            try {
                // Waiting for the thread keeps the stream from being closed while the thread can
                // still write to it.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (outputStream != null) outputStream.close();
        // On a transport failure the header stays zero-filled.
        if (failure != null) throw failure;
        writeHeader();
    }

    private void writeHeader() throws IOException {
        AudioRecordConfig config = pullTransport.pullableSource().config();
        // Read after the stream is closed, so the length counts every written byte; a 44,144-byte
        // file gives a dataSize of 44,100.
        long dataSize = file.length() - HEADER_SIZE;
        int channels = config.channels();
        int bits = config.bitsPerSample();
        int rate = config.frequency();
        // For 44,100 Hz, 2 channels and 16 bits: 44100 * 2 * 16 / 8 = 176,400 bytes per second.
        int byteRate = rate * channels * bits / 8;
        byte[] h = new byte[HEADER_SIZE];
        putAscii(h, 0, "RIFF");
        // The RIFF size is the file length minus 8, which is dataSize + 36.
        putInt(h, 4, (int) (dataSize + 36));
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, channels);
        putInt(h, 24, rate);
        putInt(h, 28, byteRate);
        putShort(h, 32, channels * bits / 8);
        putShort(h, 34, bits);
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(0);
            raf.write(h);
        }
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    /**
     * Little-endian: 176,400 (0x0002B110) is stored as the bytes 10 B1 02 00.
     */
    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}
