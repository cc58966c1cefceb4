/*
 * Declares static entry points into native code for Opus files, recording, waveform data, bitmaps
 * and video frames. The Java class holds no fields, so each call goes straight to the native side.
 * Methods that take no file or buffer, such as closeOpusFile, getTotalPcmDuration and
 * seekOpusFile, can only act on state kept natively between calls.
 */
package nexus.opus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class OpusController {

    public static native void init(String path, boolean isSend);

    public static native int openOpusFile(String path);

    public static native int isOpusFile(String path);

    public static native void closeOpusFile();

    /**
     * Returns nothing, so its output can only come back through the caller's buffer and the args
     * array.
     */
    public static native void readOpusFile(ByteBuffer buffer, int capacity, int[] args);

    public static native long getTotalPcmDuration();

    public static native int seekOpusFile(float position);

    public static native int startRecord(String path);

    public static native int writeFrame(ByteBuffer frame, int len);

    public static native void stopRecord();

    public static native byte[] getWaveFromFile(String path);

    public static native byte[] getWaveFromBytes(short[] data, int len);

    public static native void blurBitmap(Object bitmap, int w, int h, int stride, int radius, int pass);

    public static native void unpinBitmap(Bitmap bitmap);

    public static native int pinBitmap(Bitmap bitmap);

    public static native boolean loadWebpImage(Bitmap bitmap, ByteBuffer buffer, int len, BitmapFactory.Options options, boolean unpin);

    public static native int convertVideoFrame(ByteBuffer src, ByteBuffer dest, int destFormat, int width, int height, int padding, int swap);
}
