/*
 * Decodes a Base64 string of packed 5-bit amplitude samples into integer heights spread over about
 * 60 bars; a null or blank input gives 60 equal placeholder bars.
 */
package nexus.chatui.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.Random;

public class WaveFormUtils {
    public static int[] createWaveForm(String waveForm) {
        if (waveForm == null || TextUtils.isEmpty(waveForm.trim())) {
            int[] wave = new int[60];
            // Seed 45 makes every call put the same value from 0 to 49 in all 60 bars.
            Arrays.fill(wave, new Random(45).nextInt(50));
            return wave;

        }

        final byte[] waveformBytes = Base64.decode(waveForm.getBytes(), 0);
        final int bitstreamLength = waveformBytes.length * 8;
        final int bitsPerValue = 5;
        final int count = bitstreamLength / bitsPerValue;

        // With 64 samples each bar spans about 1.07 samples; only the sample at a bar's start is
        // decoded, so other entries stay 0.
        float samplesPerBar = (float) count / (float) 60;
        float barCounter = 0;
        int nextBarNum = 0;
        int lastBarNum;
        int drawBarCount;

        final int[] newWaves = new int[count];

        for (int i = 0; i < count; i++) {
            if (i == nextBarNum) {
                drawBarCount = 0;
                lastBarNum = nextBarNum;
                while (lastBarNum == nextBarNum) {
                    barCounter += samplesPerBar;
                    nextBarNum = (int) barCounter;
                    drawBarCount++;
                }
                final int bitPointer = i * bitsPerValue;
                final int byteNum = bitPointer / 8;
                final int byteBitOffset = bitPointer - byteNum * 8;
                final int currentByteCount = 8 - byteBitOffset;
                final int nextByteRest = bitsPerValue - currentByteCount;
                // Mask (2 << (n-1)) - 1 equals 2^n - 1; sample 1 starts at bit 5, takes 3 bits of
                // byte 0, then the low 2 bits of byte 1 go in below them.
                byte value = (byte) ((waveformBytes[byteNum] >> byteBitOffset) & ((2 << (Math.min(bitsPerValue,
                        currentByteCount) - 1)) - 1));

                if (nextByteRest > 0 && (byteNum + 1) < waveformBytes.length)
                    value = (byte) (value << nextByteRest | (waveformBytes[byteNum + 1] & ((2 << (nextByteRest - 1))
                            - 1)));

                for (int j = 0; j < drawBarCount; j++) {
                    // A 31 sample gives 70, and 16 gives round(36.1) = 36.
                    final float v = Math.max(0f, value * 7 / 31f);
                    int h = Math.round(v * 10.0f);
                    newWaves[i] = h;
                }
            }
        }
        return newWaves;
    }
}
